package pelritec.shimo.recent

import pelritec.shimo.model.FileListItem

/**
 * 最近文件列表加载完成的回调
 */
interface RecentLoadCallback {
    /**
     * 加载完成
     */
    fun onRecentLoaded(items: ArrayList<FileListItem>)
}
