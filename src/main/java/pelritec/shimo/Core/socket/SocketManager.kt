/*
 * Keeps one socket.io connection, turns incoming server packets into FileChangeEvent and
 * ConnectStateEvent posts on EventBus, and shows system notifications. Packets go through the
 * "packet" listener to handlePacket, then to a per-type handler, then to handleCreate,
 * handleUpdate, handleDelete or setStarred, which post an event carrying a Realm.Transaction for a
 * subscriber to run. Local operations reach onEvent and are queued in pendingEvents. A server
 * packet that matches a queued entry removes that entry and posts nothing, so each local change
 * suppresses one echo. The socket is created lazily and registered listeners control EventBus
 * registration and the shared isConnected flag.
 */
package pelritec.shimo.Core.socket

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import pelritec.shimo.Core.hash.Logger
import pelritec.shimo.Core.hash.ModelCopier
import pelritec.shimo.Core.hash.getDeviceUuid
import pelritec.shimo.Core.event.ConnectState
import pelritec.shimo.Core.event.ConnectStateEvent
import pelritec.shimo.Core.event.CreateEvent
import pelritec.shimo.Core.event.DeleteEvent
import pelritec.shimo.Core.event.FileIdEvent
import pelritec.shimo.Core.event.OperationType
import pelritec.shimo.Core.event.PrepareRenameRequest
import pelritec.shimo.Core.event.SocketEvent
import pelritec.shimo.Core.event.FileChangeEvent
import pelritec.shimo.Document.DocumentActivity
import pelritec.shimo.Home.FileRepository
import pelritec.shimo.model.FileEntry
import pelritec.shimo.shimowendang.AppSettings
import pelritec.shimo.shimowendang.R
import pelritec.shimo.shimowendang.ShiMoApplication
import android.support.v7.app.NotificationCompat
import de.greenrobot.event.EventBus
import io.realm.Realm
import io.socket.client.IO
import io.socket.client.Socket
import io.socket.engineio.client.Transport
import io.socket.parser.Packet
import java.net.URI
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class SocketManager {
    /**
     * Holds local operations awaiting their server echo; each handler removes only the first
     * matching entry, so two identical local operations cancel two echoes.
     */
    private val pendingEvents = ArrayList<SocketEvent>()

    /**
     * Assigned once by getSocket and never cleared here, so later connect and disconnect calls
     * reuse the same client.
     */
    private var socket: Socket? = null

    /**
     * EventBus delivers SocketEvent posts here only while this object is registered, which is
     * between the socket's open and close callbacks.
     */
    fun onEvent(event: SocketEvent) {
        pendingEvents.add(event)
    }

    /**
     * Consumes a queued FileIdEvent for the same fileId. Otherwise it posts an Update event only
     * if the file is stored locally, and the event's transaction sets pinned.
     */
    private fun setStarred(fileId: Int, starred: Boolean) {
        val pendingIndex = pendingEvents.indexOfFirst { it is FileIdEvent && it.fileId == fileId }
        if (pendingIndex != -1) {
            Logger.info("update event socket stop", "cause handle by local")
            pendingEvents.removeAt(pendingIndex)
        } else {
            val realm = Realm.getDefaultInstance()
            val fileRepository = FileRepository(realm)

            val file = fileRepository.findByFileId(fileId)
            // A file that is not stored here has no row to update.
            if (file == null) {
                realm.close()
                return
            }

            val event = FileChangeEvent(OperationType.Update).apply {
                parentId = file.revision
                // The event gets the ModelCopier result rather than the row itself, since realm is
                // closed right after posting.
                this.file = ModelCopier().copyFileModel(file)
                this.starred = starred
                transaction = object : Realm.Transaction {
                    override fun execute(transactionRealm: Realm) {
                        val realmLocal = Realm.getDefaultInstance()
                        val fileRepositoryLocal = FileRepository(realmLocal)
                        // The row is looked up again inside the transaction, and pinned is written
                        // only while its parent folder (revision) is cached.
                        val fileLocal = fileRepositoryLocal.findByFileId(fileId)
                        if (fileLocal != null && FileRepository.isFolderCached(fileLocal.revision)) {
                            log("update file  parent id = " + fileLocal.revision)
                            fileLocal.pinned = starred
                        } else {
                            log("tag file not found file id = $fileId")
                        }
                        realmLocal.close()
                    }
                }
            }
            postEvent(event)
            realm.close()
        }
    }

    /**
     * An echo matches a queued CreateEvent on type, name against ownerName and parentId against
     * revision. For example, a local create named "a" in folder 5 consumes a server create with
     * ownerName "a", revision 5 and the same type.
     */
    private fun handleCreate(file: FileEntry) {
        val pendingIndex = pendingEvents.indexOfFirst {
            it is CreateEvent &&
        it.type == file.type &&
        it.name == file.ownerName &&
        it.parentId == file.revision
        }
        if (pendingIndex != -1) {
            Logger.info("create event socket stop", "cause handle by local")
            pendingEvents.removeAt(pendingIndex)
        } else {
            // An unmatched create is dropped when its parent folder is not cached, so no row is
            // inserted into a folder that was never loaded.
            if (!FileRepository.isFolderCached(file.revision))
                return
            postEvent(FileChangeEvent(OperationType.Create).apply {
                guid = file.icon
                parentId = file.revision
                this.file = ModelCopier().copyFileModel(file)
                // The insert and sort-order assignment happen later in FileCreateSortCallback,
                // when a subscriber runs the transaction.
                transaction = FileCreateSortCallback(file)
            })
        }
    }

    private fun registerListeners(newSocket: Socket) {
        newSocket.io().on("open") {
            log("connect")
            isConnected = true

            val args = JSONObject()
            args.put("ignoreLocation", true)
            // emitEvent reuses the socket that is already stored, so this announcement goes out on
            // the connection that just opened.
            emitEvent("UpdateSocketLocation", args)
            postEvent(ConnectStateEvent(ConnectState.ConnectSuccess))
            // Runs on each open and is paired with the unregister call in the close handler.
            EventBus.getDefault().register(this)
        }.on("error") { args ->
            log("socket io EVENT_ERROR =" + args[0].toString())
        }.on("close") {
            isConnected = false
            log("disconnect")
            EventBus.getDefault().unregister(this)
            // A close clears the need-login flag, which handlePacket sets again if the server
            // replies "need_login".
            AppSettings.setNeedLogin(false)
        }.on("packet") { args ->
            val packet = args[0] as Packet<*>
            // JSON errors from any handler end here and only print a trace, so one malformed
            // packet does not stop later packets.
            try {
                handlePacket(packet)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }.on("connect_timeout") {
            log("EVENT_CONNECT_TIMEOUT")
        }.on("reconnecting") { args ->
            log("socket io EVENT_RECONNECTING =" + args[0].toString())
        }.on("connect_error") { args ->
            log("args size = " + args.size + " EVENT_CONNECT_ERROR = " + args[0].toString())
        }.on("transport") { args ->
            val transport = args[0] as Transport
            // Each transport request gets a User-Agent built from the device UUID and the cookie
            // joined with ";". The connection query uses the same cookie joined with "&".
            transport.on("requestHeaders") { headers ->
                val headersList = headers[0] as MutableMap<String, List<String>>
                log("before = " + headers[0].toString())
                val userAgent = "example-android-app-" + getDeviceUuid(ShiMoApplication.instance)
                headersList["User-Agent"] = listOf(userAgent)
                headersList["Cookie"] = listOf(HttpManager.buildCookie(";"))
                log("after = " + headers[0].toString())
            }
        }
    }

    private fun postEvent(event: Any) {
        EventBus.getDefault().post(event)
    }

    private fun handleShareEvent(data: JSONObject) {
        val dbEvent = data.getString("db_event")
        log("share: $dbEvent\n$data")
        when (dbEvent) {
            "create" -> {
                val fileJson = data.getJSONObject("data").getJSONObject("file")
                // Shared files are given revision 0, so the folder-cache check and pending
                // matching treat them as children of folder 0.
                FileRepository.parseFile(FileEntry(), fileJson)?.apply { revision = 0 }?.let { handleCreate(it) }
            }
            "update" -> {
                val updateData = data.getJSONObject("data")
                // Only is_delete equal to 1 counts here; other share updates are ignored.
                if (updateData.getInt("is_delete") == 1) {
                    val deleteFile = updateData.getJSONObject("file")
                    FileRepository.parseFile(FileEntry(), deleteFile)?.apply { revision = 0 }?.let { handleDelete(it) }
                }
            }
            else -> log("share event have not such event $dbEvent")
        }
    }

    private fun handleDelete(file: FileEntry) {
        // Deletes are matched by guid against the file's icon value.
        val pendingIndex = pendingEvents.indexOfFirst { it is DeleteEvent && it.guid == file.icon }
        if (pendingIndex != -1) {
            Logger.info("delete event socket stop", "cause handle by local")
            pendingEvents.removeAt(pendingIndex)
        } else {
            if (!FileRepository.isFolderCached(file.revision))
                return
            log("delete file parent id = " + file.revision)
            val deleteEvent = FileChangeEvent(OperationType.Delete)
            deleteEvent.parentId = file.revision
            deleteEvent.file = file
            deleteEvent.transaction = Realm.Transaction {
                val realmLocal = Realm.getDefaultInstance()
                val fileRepository = FileRepository(realmLocal)
                val value = fileRepository.findByGuid(file.icon)
                // The row is deleted only when its folder id is in cachedFolderIds and the object
                // is still valid. An already removed row is skipped instead of deleted twice.
                if (value != null && FileRepository.cachedFolderIds.contains(value.revision)) {
                    log("file is valid = " + value.isValid)
                    if (value.isValid) {
                        value.deleteFromRealm()
                    }
                } else {
                    log("delete file not found guid = " + file.icon)
                }
                realmLocal.close()
            }
            postEvent(deleteEvent)
        }
    }

    private fun log(msg: String) {
        Logger.info("socket io", msg + "\n")
    }

    private fun handleStarredEvent(data: JSONObject) {
        val action = data.getString("action")
        log("starred file: $action\n$data")
        when (action) {
            "destroy" -> {
                val fileId = data.getJSONObject("data").getInt("fileId")
                setStarred(fileId, false)
            }
            "create" -> {
                val fileId = data.getJSONObject("data").getInt("fileId")
                setStarred(fileId, true)
            }
        }
    }

    /**
     * Echoes are matched against a queued PrepareRenameRequest by guid. Unlike create and delete,
     * the event is posted without a folder-cache check, and the transaction makes that check
     * before copying ownerName, pageCount and path.
     */
    private fun handleUpdate(file: FileEntry) {
        val pendingIndex = pendingEvents.indexOfFirst { it is PrepareRenameRequest && it.guid == file.icon }
        if (pendingIndex != -1) {
            Logger.info("update event socket stop", "cause handle by local")
            pendingEvents.removeAt(pendingIndex)
        } else {
            val event = FileChangeEvent(OperationType.Update)
            event.parentId = file.revision
            event.file = file
            event.starred = file.pinned == true
            event.transaction = Realm.Transaction {
                val realmLocal = Realm.getDefaultInstance()
                val fileRepository = FileRepository(realmLocal)
                val value = fileRepository.findByGuid(file.icon)
                if (value != null && FileRepository.isFolderCached(value.revision)) {
                    log("update file and parent id = " + file.revision)
                    value.ownerName = file.ownerName
                    value.pageCount = file.pageCount
                    value.path = file.path
                } else {
                    log("update file not found " + file.icon + " " + file.ownerName)
                }
                realmLocal.close()
            }
            postEvent(event)

        }
    }

    private fun handleTagEvent(data: JSONObject) {
        val dbEvent = data.getString("db_event")
        log("tag file: $dbEvent\n$data")
        when (dbEvent) {
            "create" -> {
                // A tag create reads the id from data.file.id, while an update reads data.file_id
                // and always unstars.
                val fileData = data.getJSONObject("data").getJSONObject("file")
                setStarred(fileData.getInt("id"), true)
            }
            "update" -> {
                val updateData = data.getJSONObject("data")
                setStarred(updateData.getInt("file_id"), false)
            }
        }
    }

    private fun handleFileEvent(data: JSONObject) {
        val dbEvent = data.getString("db_event")
        Logger.info("socket io", "file -> $dbEvent\n$data")
        when (dbEvent) {
            "create" -> {
                // A file create parses the data object directly, unlike a share create, which
                // reads data.file. A null parse result skips the event.
                val createData = data.getJSONObject("data")
                val file = FileEntry()
                if (FileRepository.parseFile(file, createData) != null) {
                    handleCreate(file)
                }
            }
            "update" -> {

                val updateData = data.getJSONObject("data")

                // is_delete of 1 or 2 marks a removed file
                val isDelete = updateData.getInt("is_delete")
                // With is_delete 0 the record goes to handleUpdate; with 1 or 2 it goes to
                // handleDelete.
                if (isDelete == 1 || isDelete == 2) {
                    val fileDelete = FileRepository.parseFile(FileEntry(), updateData)
                    if (fileDelete != null) {
                        Logger.info("delete guid", fileDelete.icon)
                        handleDelete(fileDelete)
                    }
                } else {
                    val file = FileRepository.parseFile(FileEntry(), updateData)
                    if (file != null) {
                        handleUpdate(file)
                    }
                }
            }
            else -> {
                log("share event have not such event $dbEvent")
            }
        }
    }

    private fun createSocket(): Socket? {
        val options = IO.Options()
        // Only the websocket transport is allowed, and the cookie is also passed in the query
        // string.
        options.transports = arrayOf("websocket")
        options.query = HttpManager.buildCookie("&")
        val newSocket = IO.socket(URI(UrlConfig.getDefaultBaseUrl()), options)
        registerListeners(newSocket)
        return newSocket
    }

    /**
     * The socket is created on first use and the same instance is returned afterwards; creating it
     * does not connect it.
     */
    private fun getSocket(): Socket? {
        if (socket != null) {
            return socket
        }
        this.socket = createSocket()
        return socket
    }

    /**
     * A String payload is a status message, where "need_login" sets the flag and posts
     * ConnectFailed. A JSONArray payload holds the event name at index 0 and the body at index 1.
     * Other payload types are ignored, and a body that is not a JSONObject is dropped by the as?
     * casts.
     */
    @Throws(JSONException::class)
    fun handlePacket(packet: Packet<*>) {
        if (packet.data == null) {
            return
        }
        if (packet.data is String) {
            log("event msg = " + packet.data)
            if ("need_login" == packet.data) {
                AppSettings.setNeedLogin(true)
                postEvent(ConnectStateEvent(ConnectState.ConnectFailed))
            } else {
                log("event msg = " + packet.data)
            }
            return
        }
        if (packet.data !is JSONArray) {
            return
        }
        val array = packet.data as JSONArray

        val eventName = array.get(0).toString()
        when (eventName) {
            "StarredFile" -> (array.get(1) as? JSONObject)?.let { handleStarredEvent(it) }
            "Share" -> (array.get(1) as? JSONObject)?.let { handleShareEvent(it) }
            "TagFile" -> (array.get(1) as? JSONObject)?.let { handleTagEvent(it) }
            "File" -> (array.get(1) as? JSONObject)?.let { handleFileEvent(it) }
            "message" -> log(array.toString())
            "ping" -> {
                log("ping")
            }
            "Notification_v2" -> {
                // Notification_v2 is suppressed while login is needed or push is off; Notification
                // checks only the push setting.
                if (AppSettings.isNeedLogin()) {
                    return
                }
                if (!AppSettings.isPushOpen()) {
                    return
                }
                showNotification(array.get(1).toString())
            }
            "Notification" -> {
                log("event msg = " + array.toString())
                if (!AppSettings.isPushOpen()) {
                    return
                }
                showNotification(array.get(1).toString())
            }
            "UpdateSocketLocation" -> {
            }
            else -> log(array.get(0).toString() + " not handle")
        }
    }

    @Throws(JSONException::class)
    fun showNotification(msg: String) {
        val json = JSONObject(msg)
        val jsonObject = json.getJSONObject("data")
        val actionMsg = jsonObject.getString("msg")
        val fileName = jsonObject.getString("file_name")
        val userName = jsonObject.getJSONObject("user").getString("name")
        val documentId = jsonObject.getInt("file_id")
        val link = jsonObject.getString("link")
        val application = ShiMoApplication.getInstance()
        val notificationManager = application.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val builder = NotificationCompat.Builder(application)
        val index = link.indexOf("#")

        // The guid is the text between the first character and the first "#". For example,
        // "/abc#x" gives "abc". The link requires a "#" at index 1 or later, otherwise substring
        // throws.
        val guid = link.substring(1, index)

        val intent = DocumentActivity.createIntent(application, guid, documentId, fileName, 0, "", false
                , jsonObject.getJSONObject("file").getInt("type"), false)
        // documentId is used as the request code, so notifications for different files keep
        // separate PendingIntents.
        val pendingIntent = PendingIntent.getActivity(application, documentId, intent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE)
        builder.setContentTitle("Example App").setContentText("$userName $actionMsg $fileName").setWhen(System.currentTimeMillis())
                .setPriority(NotificationCompat.PRIORITY_DEFAULT).setAutoCancel(true).setOngoing(false).setColor(Color.WHITE)
                .setLargeIcon(BitmapFactory.decodeResource(application.resources, R.drawable.icon))
                .setContentIntent(pendingIntent).setSmallIcon(R.color.clearColor)
        // Tagging by link and file id makes a later notification for the same link and file
        // replace the earlier one.
        notificationManager.notify(link, documentId, builder.build())
    }

    fun emitEvent(event: String, args: JSONObject) {
        log("send event $event")
        // This creates the socket if needed but never calls connect.
        getSocket()?.emit(event, args)
    }

    /**
     * Returns true only when already connected; otherwise it starts a connection attempt and
     * returns false, so the caller can retry once open has fired.
     */
    fun ensureConnected(): Boolean {
        var isConnect = true
        if (!isConnected) {
            getSocket()?.connect()
            isConnect = false
            Logger.info("socket io not connect", isConnected.toString())
        }
        return isConnect
    }

    fun connect() {
        log("connecting")
        getSocket()?.connect()
    }

    fun disconnect() {
        getSocket()?.disconnect()
    }

    companion object {

        /**
         * Shared by every instance and written only by the open and close handlers.
         */
        var isConnected = false
    }
}
