/*
 * Fetches file listings through FileApi, turns their JSON entries into FileEntry objects, stores
 * them in Realm grouped by a parent id kept in revision, and reports outcomes to a HomeListener.
 * For a folder, requestFile leads to requestFolder; on success the stored children of that parent
 * are deleted and saveChildren inserts the new ones through InsertFilesTransaction, after which
 * the listener is told to refresh. requestFileByGuid takes another path: its parsed entries go
 * straight to the listener and are never stored. The query methods read back what was stored, and
 * the companion parser maps JSON keys onto FileEntry fields. The realm instance, the listener and
 * the process-wide cachedFolderIds set are the state these calls share.
 */
package pelritec.shimo.Home

import android.content.Context
import android.text.Html
import pelritec.shimo.Core.api.FileApi
import pelritec.shimo.Core.hash.Logger
import pelritec.shimo.model.Attachment
import pelritec.shimo.model.FileEntry
import io.realm.Realm
import io.realm.RealmResults
import io.realm.Sort
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class FileRepository(private val realm: Realm) {

    /**
     * When null, every result, item list and refresh signal is dropped without notice.
     */
    var listener: HomeListener? = null

    // region private method
    private fun notifyListener(message: String, result: RequestResult) {
        this.listener?.onOperationResult(message, result)
    }

    /**
     * Removes every entry under parentId, then runs function only after commitTransaction(), so the
     * callback is outside the transaction.
     */
    private fun deleteChildrenThen(parentId: Int, function: () -> Unit) {
        realm.beginTransaction()
        val children = realm.where(FileEntry::class.java).equalTo("revision", parentId).findAll()
        // The loop ends only once deleteLastFromRealm() has emptied the result set; a call that
        // leaves it unchanged would spin forever.
        while (children.size > 0) {
            children.deleteLastFromRealm()
        }
        realm.commitTransaction()
        function()
    }

    /**
     * Uses the same revision match that clearFolder and deleteChildrenThen delete by, so true
     * means those calls would remove at least one entry.
     */
    fun hasChildren(parentId: Int): Boolean {
        val exist = realm.where(FileEntry::class.java)
                .equalTo("revision", parentId)
                .findAll().size > 0
        Logger.debug("folder $parentId", "exist = $exist")
        return exist
    }

    /**
     * Expects data.file.children; a missing level throws JSONException, which this method does not
     * catch. Entries that parseFile rejects are dropped, the rest keep their own parent_id, and
     * nothing is written to Realm.
     */
    private fun parseFileList(json: JSONObject) {
        val array = json.getJSONObject("data")
                .getJSONObject("file")
                .getJSONArray("children")
        val length = array.length()
        val files = ArrayList<FileEntry>()
        // With an empty array the range is 0..-1, so the loop never runs and the listener gets an
        // empty list.
        for (i in 0..length - 1) {
            val file = FileRepository.FileParser.parseFile(FileEntry(), array.getJSONObject(i))
            if (file != null) files.add(file)
        }

        this.listener?.onItemsLoaded(files)
    }
    // endregion

    // region public method
    fun requestFile(guid: String, parentId: Int, context: Context) {
        // Both branches go to the network. With stored children, onRefresh fires first so they can
        // be shown while the request runs; without them, clearFolder finds no match and deletes
        // nothing.
        if (hasChildren(parentId)) {
            this.listener?.onRefresh()
            requestFolder(guid, context, parentId)
            Logger.debug("request file finish", "return local data id = $parentId")
        } else {
            clearFolder(parentId)
            requestFolder(guid, context, parentId)
            Logger.debug("request file", "start with parent id = $parentId")
        }
    }

    /**
     * Sends getFavorites(guid) and hands the parsed entries to onItemsLoaded without saving them.
     * LOGIN and FAILED are both reported as FAILED with an empty message, unlike requestFolder.
     */
    fun requestFileByGuid(guid: String, context: Context) {
        // 发送请求
        FileApi(context).apply {
            this.setTitleRaw("加载中")
            this.successCallback = { responseString ->
                val result = JSONObject(responseString)
                when (parseResult(result)) {
                    RequestResult.SUCCESS -> parseFileList(result)
                    RequestResult.LOGIN -> notifyListener("", RequestResult.FAILED)
                    RequestResult.FAILED -> notifyListener("", RequestResult.FAILED)
                }
            }
            this.failureCallback = { _, _ ->
                notifyListener("", RequestResult.FAILED)
            }
            this.getFavorites(guid)
        }
    }

    /**
     * Every parsed entry has its parent_id replaced by -999; entries that fail parsing are left
     * out, and nothing is written to Realm.
     */
    fun parseFileArray(jsonArray: JSONArray): ArrayList<FileEntry> {
        // 解析数据
        val length = jsonArray.length()
        val files = ArrayList<FileEntry>()
        for (i in 0..length - 1) {
            val file = FileRepository.FileParser.parseFileWithParent(FileEntry(), jsonArray.getJSONObject(i), -999)
            if (file != null) files.add(file)
        }
        return files
    }

    /**
     * Sends openFile(guid). The body's "message" is forwarded to the listener for LOGIN and
     * FAILED, and is empty when the key is absent.
     */
    private fun requestFolder(guid: String, context: Context, parentId: Int) {
        // 发送请求
        FileApi(context).apply {
            this.setTitleRaw("加载中")
            this.successCallback = { responseString ->
                val result = JSONObject(responseString)
                val message: String = when (result.has("message")) {
                    true -> result.getString("message")
                    false -> ""
                }
                when (parseResult(result)) {
                    // The old children are committed as deleted before saveChildren opens its own
                    // transaction, since Realm refuses a transaction begun inside another on the
                    // same instance. parentId enters cachedFolderIds once saveChildren returns.
                    RequestResult.SUCCESS -> deleteChildrenThen(parentId, {
                        saveChildren(result, parentId)
                        FileRepository.cachedFolderIds.add(parentId)
                    })
                    RequestResult.LOGIN -> notifyListener(message, RequestResult.LOGIN)
                    RequestResult.FAILED -> notifyListener(message, RequestResult.FAILED)
                }
            }
            // A failure body's "message" is forwarded when present; a body that is no JSON has none.
            this.failureCallback = { responseString, _ ->
                val result = try { JSONObject(responseString) } catch (e: JSONException) { JSONObject() }
                val message: String = when (result.has("message")) {
                    true -> result.getString("message")
                    false -> ""
                }
                notifyListener(message, RequestResult.FAILED)
            }
            this.openFile(guid)
        }
    }

    /**
     * Each child is stored with revision set to parentId, whatever its JSON parent_id says.
     * onSuccess makes the listener reread from Realm, while onError only logs and the listener
     * hears nothing.
     */
    fun saveChildren(result: JSONObject, parentId: Int) {
        // 解析数据
        val children = result.getJSONObject("data").getJSONObject("file")
                .getJSONArray("children")
        val length = children.length()
        // The count is taken here from the same array, so the transaction reads exactly its
        // entries.
        realm.executeTransaction(InsertFilesTransaction(length, children, parentId),
                object : Realm.Transaction.Callback() {
                    override fun onSuccess() {
                        Logger.debug("realm file", "save success")
                        this@FileRepository.listener?.onRefresh()
                    }

                    override fun onError(exception: Exception?) {
                        Logger.error("realm file", "save error" + exception?.toString())
                    }
                })
    }

    /**
     * A code of 1 gives LOGIN and 404 gives FAILED. Any other code gives SUCCESS, so 0, 200 and
     * 500 all count as success. A body without "code" throws JSONException.
     */
    fun parseResult(result: JSONObject): RequestResult {
        if (result.getInt("code") == 1) {
            return RequestResult.LOGIN
        } else if (result.getInt("code") == 404) {
            return RequestResult.FAILED
        } else {
            return RequestResult.SUCCESS
        }
    }

    /**
     * Returns only folders under parentId, leaves out the entry whose icon equals guid, and sorts
     * ascending by wordCount, which parseFile fills from "sort". The results are live and tied to
     * this realm.
     */
    fun queryChildren(parentId: Int, guid: String?): RealmResults<FileEntry> {
        return realm.where(FileEntry::class.java)
                .equalTo("revision", parentId)
                .notEqualTo("icon", guid)
                .equalTo("type", FileRepository.FOLDER_TYPE)
                .findAllSorted("wordCount", Sort.ASCENDING)
    }

    /**
     * Returns every entry under parentId, folders and files alike, in the same wordCount order as
     * queryChildren.
     */
    fun queryChildrenSorted(parentId: Int): RealmResults<FileEntry> {
        return realm.where(FileEntry::class.java)
                .equalTo("revision", parentId)
                .findAllSorted("wordCount", Sort.ASCENDING)
    }

    /**
     * Matches pinned entries under any parent. parseFile sets pinned from "starred" and makes it
     * false when that key is absent.
     */
    fun queryFavourites(): RealmResults<FileEntry> {
        return realm.where(FileEntry::class.java)
                .equalTo("pinned", true)
                .findAll()
    }

    /**
     * status holds the JSON "id". Several matches are possible; the first is returned, and null
     * when none match.
     */
    fun findByFileId(fileId: Int): FileEntry? {
        var matched: FileEntry? = null
        val results = realm.where(FileEntry::class.java)
                .equalTo("status", fileId)
                .findAll()
        if (results.size > 0) {
            Logger.debug("query file", "count = ${results.size} guid = ${results.get(0).icon} name = ${results.get(0).ownerName} parent id = ${results.get(0).revision} sort = ${results.get(0).wordCount}")
            matched = results.first()
        } else {
            Logger.debug("query file", "count = 0")
        }
        return matched
    }

    /**
     * icon holds the JSON "guid". This returns the first match or null, like findByFileId.
     */
    fun findByGuid(guid: String): FileEntry? {
        var matched: FileEntry? = null
        val results = realm.where(FileEntry::class.java)
                .equalTo("icon", guid)
                .findAll()
        if (results.size > 0) {
            Logger.debug("query file", "count = ${results.size} guid = ${results.get(0).icon} name = ${results.get(0).ownerName} parent id = ${results.get(0).revision} sort = ${results.get(0).wordCount}")
            matched = results.first()
        } else {
            Logger.debug("query file", "count = 0")
        }
        return matched
    }

    /**
     * Looks up an Attachment whose mimeType equals name, returning the first match or null.
     */
    fun findMemberByName(name: String): Attachment? {
        var matched: Attachment? = null
        val results = realm.where(Attachment::class.java)
                .equalTo("mimeType", name)
                .findAll()
        if (results.size > 0) {
            Logger.debug("query file", "count = ${results.size} mobile = ${results.get(0).checksum} name = ${results.get(0).mimeType} parent id = ${results.get(0).fileName} }")
            matched = results.first()
        } else {
            Logger.debug("query file", "count = 0")
        }
        return matched
    }

    /**
     * Deletes every entry under parentId in its own transaction, so it must not be called while
     * this realm is already in one. The id stays in cachedFolderIds.
     */
    fun clearFolder(parentId: Int) {
        realm.beginTransaction()
        Logger.info("realm", "clearFolder beginTransaction")
        val files = realm.where(FileEntry::class.java)
                .equalTo("revision", parentId)
                .findAll()
        files.clear()
        realm.commitTransaction()
        Logger.error("realm", "commitTransaction")
    }

    /**
     * Works on the default instance rather than this.realm and closes it afterwards.
     * cachedFolderIds is not cleared.
     */
    fun clearAll() {
        val defaultRealm = Realm.getDefaultInstance()
        defaultRealm.executeTransaction(ClearAllTransaction(defaultRealm))
        defaultRealm.close()
        Logger.error("", "clear all file model in realm")
    }

    /**
     * Only the first entry with this guid is deleted; any duplicates stay.
     */
    fun deleteFile(guid: String) {
        realm.beginTransaction()
        Logger.info("realm", "deleteFile beginTransaction")
        val matched = realm.where(FileEntry::class.java)
                .equalTo("icon", guid)
                .findFirst()
        // No entry with this guid leaves nothing to delete.
        matched?.deleteFromRealm()
        realm.commitTransaction()
        Logger.error("realm", "commitTransaction")
    }
    // endregion

    // region parser
    companion object FileParser {
        const val ROOT_ID = 0
        const val GUID_KEY = "home.guid"
        const val NAME_KEY = "home.name"
        const val TYPE_KEY = "home.type"
        const val FILE_ID_KEY = "home.fileID"
        const val PARENT_KEY = "home.parent"
        const val PREVIEW_KEY = "home.preview"
        /**
         * These are the values of the JSON "type" that typeName knows.
         */
        const val FOLDER_TYPE = 1
        const val DOC_TYPE = 0
        const val SHEET_TYPE = -1
        /**
         * Lives in the companion, so all FileRepository instances share it. Ids are added only
         * after a successful requestFolder and are never removed here, and being in memory it
         * starts empty in each process.
         */
        val cachedFolderIds: HashSet<Int> = HashSet<Int>()

        /**
         * An unknown type is logged as an error and yields an empty string.
         */
        fun typeName(type: Int): String {
            return when (type) {
                (DOC_TYPE) -> "文档"
                (FOLDER_TYPE) -> "文件夹"
                (SHEET_TYPE) -> "表格"
                else -> {
                    Logger.error("file type $type", "not support")
                    ""
                }
            }
        }

        /**
         * shared holds privilege.del and stays unset when no privilege object was parsed. Null
         * gives CanDoNothing, true gives CanDelete and false gives CanQuit.
         */
        fun fileAction(file: FileEntry): Int {
            if (file.shared == null) {
                return FileOperation.CanDoNothing.type
            } else if (file.shared == true) {
                return FileOperation.CanDelete.type
            } else {
                return FileOperation.CanQuit.type
            }
        }

        /**
         * Fills and returns the same file. The keys id, name, guid, type, parent_id, share_count
         * and user_id, read as ints or strings, and created_at are required, along with del and
         * move when privilege is present. Any missing or mistyped key logs an error and returns
         * null, though fields already set stay on file.
         */
        fun parseFile(file: FileEntry, fileJson: JSONObject): FileEntry? {
            try {
                file.status = fileJson.getInt("id")

                if (fileJson.has("preview")) {
                    val desc = fileJson.getString("preview")
                    // An empty preview becomes a fixed placeholder; an absent preview leaves path
                    // untouched.
                    file.path = if (desc.length > 0) desc else "空"
                }

                // Entities in the name are decoded, e.g. "a&amp;b" becomes "a&b".
                file.ownerName = Html.fromHtml(fileJson.getString("name")).toString()
                file.icon = fileJson.getString("guid")

                if (fileJson.has("crumb")) {
                    file.url = fileJson.getString("crumb")
                }

                file.type = fileJson.getInt("type")
                if (fileJson.has("sort")) {
                    file.wordCount = fileJson.getInt("sort")
                }

                file.revision = fileJson.getInt("parent_id")
                if (fileJson.has("privilege")) {
                    val privilege = fileJson.getJSONObject("privilege")
                    file.shared = privilege.getBoolean("del")
                    file.starred = privilege.getBoolean("move")
                }

                file.pageCount = fileJson.getInt("share_count")
                file.level = fileJson.getInt("user_id")
                file.hash = fileJson.getString("created_at")

                // starred and role fall back to false and an empty string, so entries parsed again
                // never keep stale values for them.
                if (fileJson.has("starred")) {
                    file.pinned = fileJson.getBoolean("starred")
                } else {
                    file.pinned = false
                }
                if (fileJson.has("role"))
                    file.title = fileJson.getString("role")
                else
                    file.title = ""
            } catch (e: JSONException) {
                Logger.error("file JSONException", e.message + " " + e.cause)
                return null
            }

            return file
        }

        /**
         * Overrides revision after a successful parse. JSON parent_id 5 with parentId 12 gives
         * revision 12, and a null parse is passed through.
         */
        fun parseFileWithParent(file: FileEntry, fileJson: JSONObject, parentId: Int): FileEntry? {
            val info = parseFile(file, fileJson)
            if (info == null) {
                return null
            } else {
                file.revision = parentId
                return info
            }
        }

        /**
         * True only for folders that requestFolder loaded successfully during this process.
         */
        fun isFolderCached(folderId: Int): Boolean {
            val result = cachedFolderIds.contains(folderId)
            Logger.debug("folder", "$folderId exist = ${cachedFolderIds.contains(folderId)}")
            return result
        }

        /**
         * Unlike parseFileWithParent, this keeps the JSON parent_id in revision.
         */
        fun parseFileCopy(file: FileEntry, reply: JSONObject): FileEntry? {
            return parseFile(file, reply)
        }
    }
    // endregion
}
