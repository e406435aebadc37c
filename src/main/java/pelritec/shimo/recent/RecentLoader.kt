/*
 * Requests the recent-file list, turns the JSON reply into FileListItem objects that each carry a
 * recency bucket, and can then order them and insert group headers. loadRecent sets up a FileApi
 * request. On success it parses the body and hands the items to callback, and on failure it only
 * logs. The items delivered keep reply order and have no headers. sortWithHeaders is a separate
 * step that sorts by last-used time, newest first, and adds a header entry each time the bucket
 * changes, which is the shape RecentAdapter reads.
 */
package pelritec.shimo.recent

import android.content.Context
import android.text.format.DateUtils
import pelritec.shimo.Core.api.FileApi
import pelritec.shimo.Core.hash.Logger
import pelritec.shimo.Core.hash.parseDayStartMillis
import pelritec.shimo.Core.hash.parseIsoTimeMillis
import pelritec.shimo.Core.hash.toDayStartMillis
import pelritec.shimo.model.FileListItem
import org.json.JSONException
import org.json.JSONObject
import java.util.Collections

/**
 * 最近文件列表加载器
 */
class RecentLoader {

    /**
     * Receives the parsed list after a successful request; if it is null when the reply arrives,
     * the result is dropped.
     */
    var callback: RecentLoadCallback? = null

    /**
     * 加载最近浏览文件
     */
    fun loadRecent(context: Context) {
        // Both callbacks are set inside apply before getRecent is called on the same object, so
        // they are in place before the request starts.
        FileApi(context).apply {
            setTitleRaw("加载中")

            successCallback = callback@{ json: String ->
                val items = parseRecentList(json)
                callback?.onRecentLoaded(items)
                return@callback
            }

            failureCallback = failure@{ json: String, status: Int ->
                Logger.info("dev", "recent request fail code:$status,json:$json")
            }
        }.getRecent()
    }

    /**
     * 解析最近文件列表的数据
     *
     */
    fun parseRecentList(json: String): ArrayList<FileListItem> {
        val items = ArrayList<FileListItem>()

        // Any JSONException, whether from a missing key or a wrong type in any entry, clears the
        // items already parsed and returns an empty list, so a single bad entry empties the whole
        // result.
        try {
            // Expects the array at data.file.children; an empty array returns the empty list at
            // once.
            JSONObject(json).getJSONObject("data").getJSONObject("file").getJSONArray("children").apply {
                if (length() == 0) {
                    return items
                }
                for (index in 0 until length()) {
                    getJSONObject(index).apply {
                        val fileItem = FileListItem()
                        fileItem.id = getInt("id")
                        fileItem.preview = getString("preview")
                        fileItem.guid = getString("guid")
                        fileItem.deleteFlag = getInt("is_delete")
                        fileItem.name = getString("name")
                        fileItem.parentId = getInt("parent_id")       // 父文件夹id
                        fileItem.shareCount = getInt("share_count")      // 被分享次数
                        fileItem.sort = getInt("sort")
                        fileItem.type = getInt("type")
                        fileItem.ownerId = getInt("user_id")          // 拥有者
                        fileItem.updatedAt = getString("updated_at")    // 修改时间
                        fileItem.createdAt = getString("created_at")  // 创建时间

                        // getJSONObject throws when user is absent or is not an object, so this
                        // safe call never sees null; that case ends in the catch below.
                        getJSONObject("user")?.let { user ->
                            fileItem.creatorName = user?.getString("name") ?: ""// 创建者
                        }


                        // isNull is true both for a missing key and for a JSON null, so editorName
                        // is left unset in those cases.
                        if (!isNull("updatedUser")) {
                            fileItem.editorName = optJSONObject("updatedUser")?.getString("name") ?: ""// 最后编辑者
                        }

                        fileItem.folderFlag = getInt("is_folder") // 1:文件夹
                        fileItem.lastUsedAt = getString("lastUsedAt")

                        // A missing privilege object gives false for both flags; a present object
                        // that lacks del or move throws and ends in the catch.
                        optJSONObject("privilege")?.getBoolean("del").apply {
                            fileItem.canDelete = this ?: false
                        }
                        optJSONObject("privilege")?.getBoolean("move").apply {
                            fileItem.canMove = this ?: false
                        }
                        // The tags array is tested through its text, so any tag whose text
                        // contains favorites sets the flag; a missing array becomes the string
                        // null, which gives false.
                        optJSONArray("tags").toString().contains("favorites").apply {
                            fileItem.isFavorite = this
                        }


                        // 最近时间细分
                        fileItem.timestamp = parseIsoTimeMillis(fileItem.lastUsedAt)
                        // diff is today's day start minus the day start of lastUsedAt, so
                        // whole-day gaps map to buckets: 0 is today, one day is yesterday, and 3
                        // days is under a week, giving FORMAT_SHORT. Larger gaps go to FORMAT_LONG
                        // or FORMAT_FULL by the fixed bound below, and a lastUsedAt on a later day
                        // than today gives a negative diff that lands in FORMAT_SHORT.
                        val dayStart = parseDayStartMillis(fileItem.lastUsedAt)
                        val diff = toDayStartMillis(System.currentTimeMillis()) - dayStart
                        if (diff == 0L) { // 今天
                            fileItem.dateFormat = FileListItem.FORMAT_DEFAULT
                        } else if (diff == DateUtils.DAY_IN_MILLIS) { // 昨天
                            fileItem.dateFormat = FileListItem.FORMAT_RELATIVE
                        } else if (diff < DateUtils.WEEK_IN_MILLIS) { // 七天内
                            fileItem.dateFormat = FileListItem.FORMAT_SHORT
                        } else if (diff < 2592000000L) { // 三十天内
                            fileItem.dateFormat = FileListItem.FORMAT_LONG
                        } else {
                            fileItem.dateFormat = FileListItem.FORMAT_FULL
                        }

                        items.add(fileItem)
                    }
                }
            }
        } catch (exception: JSONException) {
            items.clear()
            exception.printStackTrace()
        }
        return items
    }

    /**
     * 对集合进行排序，添加header标识
     *
     * @return 包含标识的已排序集合
     */
    fun sortWithHeaders(list: ArrayList<FileListItem>): ArrayList<FileListItem> {
        // An empty list is returned as the same object, with no header added.
        if (list.isEmpty()) {
            return list
        }
        var formatType: Int = FileListItem.FORMAT_DEFAULT
        // Sorts the caller's list in place, while the returned list is a new one. Because
        // Collections.sort is stable, items with equal timestamps keep their parse order.
        Collections.sort(list, ModifiedTimeComparator)
        val resultList = ArrayList<FileListItem>()

        for (index: Int in 0 until list.size) {
            if (index == 0) {
                formatType = list[index].dateFormat
                //  首个头部
                val header = FileListItem(true, formatType)
                resultList.add(header)
            } else {
                // A header is added whenever the bucket differs from the previous item's. Example:
                // buckets today, today, yesterday give [header today, a, b, header yesterday, c].
                // If two items of one bucket end up separated by another bucket after sorting,
                // that bucket gets a second header.
                if (list[index].dateFormat != formatType) {
                    formatType = list[index].dateFormat
                    val header = FileListItem(true, formatType)
                    resultList.add(header)
                }
            }
            resultList.add(list[index])
        }
        return resultList
    }

    /**
     * 根据最近使用时间倒序排序
     */
    object ModifiedTimeComparator : Comparator<FileListItem> {
        /**
         * Returns a negative value when first is newer, so larger timestamps sort first; equal
         * timestamps return 0.
         */
        override fun compare(first: FileListItem, second: FileListItem): Int {
            return if (first.timestamp > second.timestamp) {
                -1
            } else if (first.timestamp < second.timestamp) {
                1
            } else {
                0
            }
        }
    }
}
