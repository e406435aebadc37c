/*
 * Drives the app's live-update path end to end against the test server held in state.
 * SocketService or SMPushService opens the socket, and server-side changes arrive as
 * FileChangeEvents that reach Realm and the visible lists. Comments and shares become system
 * notifications. Each test registers itself on EventBus to collect posted events and tracks every
 * activity and service it builds. Afterwards it tears them down and waits for the socket to close,
 * so no connection survives into the next test.
 */
package pelritec.shimo.Core

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.widget.EditText
import de.greenrobot.event.EventBus
import io.realm.Realm
import io.socket.parser.Packet
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo
import pelritec.shimo.Core.Service.SMPushService
import pelritec.shimo.Core.Service.SocketService
import pelritec.shimo.Core.aidl.IPushService
import pelritec.shimo.Core.event.FileChangeEvent
import pelritec.shimo.Core.socket.SocketManager
import pelritec.shimo.Document.DocumentActivity
import pelritec.shimo.Home.FileRepository
import pelritec.shimo.Home.FolderActivity
import pelritec.shimo.Setting.AboutActivity
import pelritec.shimo.StandInTestCase
import pelritec.shimo.Userinfo.UserLoginActivity
import pelritec.shimo.model.FileEntry
import pelritec.shimo.recent.RecentAdapter
import pelritec.shimo.shimowendang.AppSettings
import pelritec.shimo.shimowendang.R
import standin.State

/** Live updates and push: the socket, notifications, connectivity and boot (issue 10). */
@RunWith(RobolectricTestRunner::class)
class SocketTest : StandInTestCase() {
    private lateinit var ann: State.User
    private lateinit var bob: State.User
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Every service and activity built here is kept so that close can tear it down.
     */
    private val services = mutableListOf<ServiceController<*>>()
    private val screens = mutableListOf<ActivityController<*>>()
    /** SocketEvent2s the socket posted. */
    private val posted = mutableListOf<FileChangeEvent>()

    /**
     * EventBus calls this by its name on the posting thread, which can differ from the test
     * thread, so the list is locked on both sides.
     */
    @Suppress("unused")
    fun onEvent(event: FileChangeEvent) { synchronized(posted) { posted.add(event) } }

    @Before
    fun seed() {
        ann = state.addUser("Ann", "ann@example.com", "secret1")
        bob = state.addUser("Bob", "bob@example.com", "secret1")
        EventBus.getDefault().register(this)
    }

    @After
    fun close() {
        EventBus.getDefault().unregister(this)
        // Activities are paused, stopped and destroyed before the services go, and the test ends
        // only once the socket reports closed.
        screens.forEach { it.pause().stop().destroy() }
        services.forEach { it.destroy() }
        waitFor("socket closed") { !SocketManager.isConnected }
    }

    private fun home() = Robolectric.buildActivity(FolderActivity::class.java).setup().also { screens.add(it) }.get()

    /** SocketService started as Android would, connected once the stand-in saw UpdateSocketLocation. */
    private fun socket() {
        // Flags 0 and start id 1, as the system would pass on a first start.
        services.add(Robolectric.buildService(SocketService::class.java).create().startCommand(0, 1))
        // Both sides must agree: the server has recorded the user's socket location, and the
        // client reports connected. state is read under its lock, as the server may be updating
        // it.
        waitFor("socket open") { synchronized(state) { state.socketLocations.containsKey(ann.id) } && SocketManager.isConnected }
    }

    /**
     * Names shown in the home list. An adapter without items gives an empty list.
     */
    private fun FolderActivity.names() = folderAdapter.items.orEmpty().map { it.ownerName }

    /**
     * Looks a file up in Realm by its icon field, which holds the file's guid in these tests.
     * Returns null when the file is not stored.
     */
    private fun stored(guid: String): FileEntry? = Realm.getDefaultInstance().where(FileEntry::class.java).equalTo("icon", guid).findFirst()

    @Test
    fun foregroundStartsSocketServiceWhichConnectsWithTheRememberMePair() {
        // While signed out, a foreground screen starts no service.
        Robolectric.buildActivity(AboutActivity::class.java).setup().pause().stop().destroy()
        assertNull("logged out: no socket", shadowOf(app).nextStartedService)
        signIn(ann)
        screens.add(Robolectric.buildActivity(AboutActivity::class.java).setup())
        assertEquals(SocketService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        socket()
        // The location the client sent carries ignoreLocation set to true.
        assertEquals(true, (state.socketLocations[ann.id] as Map<*, *>)["ignoreLocation"])
        assertTrue(AppSettings.isServiceEnabled())
    }

    @Test
    fun anotherClientsChangesReachRealmAndTheHomeList() {
        val kept = state.addFile(ann, 0, "kept", 0)
        // A file inside a folder the home screen never opens, so it is never stored in Realm.
        val unopened = state.addFile(ann, state.addFile(ann, 0, "box", 1).id, "in box", 0)
        signIn(ann)
        val home = home()
        waitFor("home list") { "kept" in home.names() }
        socket()
        // Each change below is made on the server as if by another client, and the test waits for
        // the list to follow.
        val made = state.addFile(ann, 0, "made elsewhere", 0)
        waitFor("create") { "made elsewhere" in home.names() }
        state.rename(ann, kept, "renamed elsewhere")
        waitFor("rename") { "renamed elsewhere" in home.names() }
        val uncaught = mutableListOf<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // Collects crashes from any thread while the stars arrive, since a failure on a background
        // thread would not otherwise fail the test.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> synchronized(uncaught) { uncaught.add(e) } }
        try {
            state.star(ann, unopened, true) // in a folder never opened here: not stored
            state.star(ann, made, true)
            // The star shows as pinned on the stored entry.
            waitFor("star") { stored(made.guid)?.pinned == true }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
        assertEquals(listOf<Throwable>(), synchronized(uncaught) { uncaught.toList() })
        state.delete(ann, made)
        waitFor("delete") { "made elsewhere" !in home.names() && stored(made.guid) == null }
        state.share(bob, state.addFile(bob, 0, "bob's", 0), ann)
        waitFor("share") { "bob's" in home.names() }
    }

    /** The recent row takes the new name from the update event, and the star as the file has it. */
    @Test
    fun anotherClientsRenameOfAStarredFileReachesTheRecentList() {
        val a = state.addFile(ann, 0, "a", 0)
        // Starred and opened on the server first, so the file is in the recent list as a favorite.
        state.star(ann, a, true)
        state.open(ann, a)
        signIn(ann)
        val home = home()
        waitFor("home list") { "a" in home.names() }
        home.openRecent()
        idle()
        val recent = (home.findViewById(R.id.rv_content) as android.support.v7.widget.RecyclerView)
        // The first non-header row of the recent list, or null before it loads.
        fun row() = (recent.adapter as RecentAdapter).data.orEmpty().firstOrNull { !it.isHeader }
        waitFor("recent list") { row()?.name == "a" }
        socket()
        state.rename(ann, a, "a2")
        waitFor("recent rename") { row()?.name == "a2" }
        assertTrue(row()!!.isFavorite)
    }

    @Test
    fun theAppsOwnCreateRenameAndDeleteAreNotAppliedTwice() {
        val mine = state.addFile(ann, 0, "mine", 0)
        val gone = state.addFile(ann, 0, "gone", 0)
        val marker = state.addFile(ann, 0, "marker", 0)
        signIn(ann)
        val home = home()
        waitFor("home list") { "marker" in home.names() }
        socket()
        // Opens the name dialog for a new folder.
        home.onTypeSelected(FileRepository.FOLDER_TYPE)
        ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.input_edit_text).setText("made here")
        ShadowDialog.getLatestDialog().findViewById<android.view.View>(R.id.input_decide_button).performClick()
        waitFor("create sent") { "made here" in home.names() }
        // Home list entries carry the guid in icon, which is how the row is found.
        home.onRename(home.folderAdapter.items!!.first { it.icon == mine.guid })
        val dialog = ShadowDialog.getLatestDialog()
        (dialog.findViewById<EditText>(R.id.input_edit_text)).setText("mine renamed")
        dialog.findViewById<android.view.View>(R.id.input_decide_button).performClick()
        waitFor("rename sent") { state.file(mine.guid).name == "mine renamed" && "mine renamed" in home.names() }
        home.onDelete(home.folderAdapter.items!!.first { it.icon == gone.guid })
        ShadowDialog.getLatestDialog().findViewById<android.view.View>(R.id.alert_decide_button).performClick()
        // The deletion is confirmed both on the server and in the list.
        waitFor("delete sent") { state.file(gone.guid).deleted && "gone" !in home.names() }
        // A change by another client after both: once it is seen, both echoes came and went.
        state.rename(ann, marker, "marker2")
        waitFor("marker") { synchronized(posted) { posted.any { it.file?.icon == marker.guid } } }
        // Only the marker's event was posted. Had an echo of the app's own create, rename or
        // delete been applied, its guid would appear in the list ahead of the marker's.
        assertEquals(listOf(marker.guid), synchronized(posted) { posted.map { it.file?.icon } })
    }

    /** Comments and invites by another user reach the user as system notifications, each opening its own file. */
    @Test
    fun eachNotificationOpensTheDocumentOnItsFile() {
        val doc = state.addFile(ann, 0, "doc", 0)
        // The sheet belongs to the second user and is shared later, so the first user learns of it
        // only by notification.
        val sheet = state.addFile(bob, 0, "sheet", -1)
        signIn(ann)
        socket()
        state.comment(bob, doc, "s1", "sel", "nice")
        state.share(bob, sheet, ann)
        val manager = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        waitFor("notifications") { manager.allNotifications.size == 2 }
        val opens = manager.allNotifications.map { shadowOf(it.contentIntent).savedIntent }
        assertTrue(opens.all { it.component!!.className == DocumentActivity::class.java.name })
        val files = opens.map { it.getBundleExtra(DocumentActivity.KEY_DOC_BUNDLE)!! }
        // Compared as sets of guid and id pairs, so the order of the notifications does not
        // matter.
        assertEquals(setOf(doc.guid to doc.id, sheet.guid to sheet.id),
                files.map { it.getString(FileRepository.GUID_KEY) to it.getInt(FileRepository.FILE_ID_KEY) }.toSet())
    }

    /** Push off: neither Notification_v2 from the server nor the older Notification posts one. */
    @Test
    fun pushOffPostsNoNotification() {
        val doc = state.addFile(ann, 0, "doc", 0)
        val marker = state.addFile(ann, 0, "marker", 0)
        signIn(ann)
        // Push is turned off before the home screen and the socket start.
        AppSettings.setPushOpen(false)
        home()
        socket()
        state.share(bob, doc, ann)
        // A later change by the file's owner. Once its event is posted, the share's notification
        // packet has arrived as well.
        state.rename(ann, marker, "marker2")
        waitFor("marker") { synchronized(posted) { posted.any { it.file?.icon == marker.guid } } }
        // An older-style Notification event built by hand: message, file name, sender, file id, a
        // link to the file's comments, and the file type.
        val v1 = JSONArray().put("Notification").put(JSONObject().put("data", JSONObject().put("msg", "评论了").put("file_name", "doc")
                .put("user", JSONObject().put("name", "Bob")).put("file_id", doc.id).put("link", "/${doc.guid}#comment")
                .put("file", JSONObject().put("type", 0))))
        // Type 2 is the socket.io event packet. It is handed to a fresh SocketManager rather than
        // through the open connection.
        SocketManager().handlePacket(Packet(2, v1))
        val manager = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        assertTrue(manager.allNotifications.isEmpty())
        AppSettings.setPushOpen(true)
        // The same packet with push back on posts exactly one notification.
        SocketManager().handlePacket(Packet(2, v1))
        assertEquals(1, manager.allNotifications.size)
    }

    @Test
    fun needLoginPacketSendsTheUserToLogin() {
        signIn(ann)
        // The remember-me token is replaced before any service starts, so the socket connects with
        // a token other than the signed-in one.
        AppSettings.setRememberMeToken("stale")
        val home = home()
        // Forgets the starts made by the home screen itself, so the next start seen comes from the
        // socket's reply.
        shadowOf(home).clearNextStartedActivities()
        services.add(Robolectric.buildService(SocketService::class.java).create().startCommand(0, 1))
        waitFor("login screen") { shadowOf(home).peekNextStartedActivity() != null }
        assertEquals(UserLoginActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        assertTrue(AppSettings.isNeedLogin())
        assertTrue(state.socketLocations.isEmpty())
    }

    private fun network(up: Boolean) {
        val cm = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        // Within this function, state is the network state and hides the test server's state.
        val state = if (up) NetworkInfo.State.CONNECTED else NetworkInfo.State.DISCONNECTED
        cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, up, state))
        // Mobile data is always reported down, so only Wi-Fi decides.
        cm.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_MOBILE, 0, false, NetworkInfo.State.DISCONNECTED))
        app.sendBroadcast(Intent("android.net.conn.CONNECTIVITY_CHANGE"))
        // Lets the receiver handle the broadcast before the caller checks services.
        idle()
    }

    /** The home screen's receiver follows connectivity while push is on, and leaves the service alone when off. */
    @Test
    fun networkChangeStartsAndStopsSocketServiceWhilePushIsOn() {
        signIn(ann)
        home()
        val shadowApp = shadowOf(app)
        network(true)
        // The first up event may start the service. That start is forgotten so the checks below
        // see only later ones.
        shadowApp.clearStartedServices()
        network(false)
        // Going down stops SocketService, and coming back up starts it again.
        assertEquals(SocketService::class.java.name, shadowApp.nextStoppedService.component!!.className)
        network(true)
        assertEquals(SocketService::class.java.name, shadowApp.nextStartedService.component!!.className)
        AppSettings.setPushOpen(false)
        network(false)
        assertNull(shadowApp.nextStoppedService)
    }

    /** Boot starts the push service; its binder stops and starts the socket; the home screen binds it and stops it on logout. */
    @Test
    fun bootStartsPushServiceWhoseBinderDrivesTheSocket() {
        signIn(ann)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idle()
        assertEquals(SMPushService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // The push service is then built and started as the system would, and it opens the socket
        // on its own.
        val push = Robolectric.buildService(SMPushService::class.java).create().startCommand(0, 1)
        services.add(push)
        waitFor("push socket open") { state.socketLocations.containsKey(ann.id) && SocketManager.isConnected }
        // Binding closes the socket, which the next wait confirms. From then on, the binder
        // controls it.
        val binder = push.get().onBind(Intent())!!
        waitFor("bound: socket closed") { !SocketManager.isConnected }
        // Wraps the raw binder in the AIDL interface, as a client in another process would.
        val service = IPushService.PushServiceStub.asInterface(binder)
        service.start()
        waitFor("start") { SocketManager.isConnected }
        service.stop()
        waitFor("stop") { !SocketManager.isConnected }
        service.start()
        waitFor("start again") { SocketManager.isConnected }
        // Later bindService calls for SMPushService get this binder, so the home screen binds the
        // running service.
        shadowOf(app).setComponentNameAndServiceForBindService(android.content.ComponentName(app, SMPushService::class.java), binder)
        val home = home()
        // Logging out from the home screen must close the socket through the bound service.
        home.onLogout()
        waitFor("logout stops push") { !SocketManager.isConnected }
    }
}
