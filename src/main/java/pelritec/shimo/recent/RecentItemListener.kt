package pelritec.shimo.recent

import pelritec.shimo.model.FileListItem

/**
 * 最近item操作的回调
 */
interface RecentItemListener {
    /**
     * 点击item
     */
    fun onItemClick(item: FileListItem?, position: Int)

    /**
     * 长按item
     */
    fun onItemLongClick(item: FileListItem?)
}
