/*
 * Robolectric tests of FolderActivity as the home screen, run against the shared `state` with two
 * seeded users. home() signs a user in, builds the activity and waits for the first folder load.
 * rows() binds every adapter position into a fresh holder, so titles and clicks do not depend on
 * any layout pass. Dialogs are always read through ShadowDialog's latest dialog. The tests cover
 * login redirects, folder navigation, creation, the file menu, the drawer, notifications, the
 * update download and logout, mostly waiting with waitFor on asynchronous server results.
 */
package pelritec.shimo.Home

import android.app.Activity
import android.app.Dialog
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.widget.RecyclerView
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import de.greenrobot.event.EventBus
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import pelritec.shimo.Business.BusinessFragment
import pelritec.shimo.Core.view.UpdateInfoDialog
import pelritec.shimo.Document.DocumentActivity
import pelritec.shimo.Home.update.UpdateDownloadService
import pelritec.shimo.RecentMessage.MessageActivity
import pelritec.shimo.Setting.SettingFragment
import pelritec.shimo.Setting.SettingFragmentTest
import pelritec.shimo.Share.CooperateActivity
import pelritec.shimo.StandInTestCase
import pelritec.shimo.Userinfo.UserLoginActivity
import pelritec.shimo.model.FileEntry
import pelritec.shimo.recent.RecentFragment
import pelritec.shimo.shimowendang.AppSettings
import pelritec.shimo.shimowendang.R
import standin.State
import java.time.Duration

/** The home screen jobs (issue 5, jobs 1-8), through FolderActivity as the launcher starts it. */
@RunWith(RobolectricTestRunner::class)
class FolderActivityTest : StandInTestCase() {
    /**
     * Seeded in seed() before every test, so each test starts with two users and no files.
     */
    lateinit var ann: State.User
    lateinit var bob: State.User
    /**
     * Kept so a test can drive lifecycle steps such as pause, stop and restart itself.
     */
    lateinit var controller: ActivityController<FolderActivity>

    @Before
    fun seed() {
        // Both users share one password, which the login test types in.
        ann = state.addUser("Ann", "ann@x.io", "secret1")
        bob = state.addUser("Bob", "bob@x.io", "secret1")
    }

    /** The launcher, signed in as [u], with its first folder load done. */
    fun home(u: State.User = ann, intent: Intent? = null): FolderActivity {
        // Signing in happens before the build, so the activity starts logged in.
        signIn(u)
        controller = Robolectric.buildActivity(FolderActivity::class.java, intent).setup()
        val home = controller.get()
        // Both the adapter items and the stored user type arrive asynchronously. Waiting on only
        // one could return before the drawer or the list is ready.
        waitFor("folder load") { home.folderAdapter.items != null && AppSettings.getUserType().isNotEmpty() }
        return home
    }

    fun list(home: Activity) = home.findViewById(R.id.home_recycler_view) as RecyclerView

    /** The rows as the list binds them. */
    fun rows(home: Activity): List<View> {
        // Each position gets a newly created and bound holder. The views are never attached, but
        // listeners set while binding still fire on performClick.
        val rv = list(home)
        @Suppress("UNCHECKED_CAST")
        val adapter = rv.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        return (0 until adapter.itemCount).map {
            val holder = adapter.createViewHolder(rv, adapter.getItemViewType(it))
            adapter.bindViewHolder(holder, it)
            holder.itemView
        }
    }

    fun titles(home: Activity) = rows(home).map { it.findViewById<TextView>(R.id.home_title_textView).text.toString() }

    /**
     * Throws NoSuchElementException when no row has that title.
     */
    fun row(home: Activity, title: String) = rows(home).first { it.findViewById<TextView>(R.id.home_title_textView).text.toString() == title }

    /**
     * Always the newest dialog, so after each action the call returns whatever that action opened.
     */
    fun dialog(): Dialog = ShadowDialog.getLatestDialog()

    fun Dialog.tap(id: Int) { findViewById<View>(id).performClick(); idle() }

    /**
     * Only works on dialogs that contain R.id.input_edit_text.
     */
    fun Dialog.type(text: String) = (findViewById<View>(R.id.input_edit_text) as EditText).setText(text)

    /**
     * A long click on a row opens the file menu dialog, which this returns.
     */
    fun menuFor(home: FolderActivity, title: String): Dialog {
        row(home, title).performLongClick()
        idle()
        return dialog()
    }

    /** The frames the system would draw while the drawer slides (Robolectric draws none). */
    fun frames(drawer: DrawerLayout) = repeat(40) {
        // 40 steps of 16 ms advance 640 ms of looper time, and computeScroll after each step moves
        // the drawer along its slide.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        drawer.computeScroll()
    }

    fun Dialog.shows(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    // job 1
    @Test
    fun afterLoginThePersonalDesktopListsTheServerFilesCachedInRealm() {
        // Type 1 makes a folder and 0 a document, as the navigation test shows.
        state.addFile(ann, 0, "Plans", 1)
        state.addFile(ann, 0, "Notes", 0)
        controller = Robolectric.buildActivity(FolderActivity::class.java).setup()
        val home = controller.get()
        // Nobody is signed in, so the launcher's first step is to start the login screen for a
        // result.
        val toLogin = shadowOf(home).nextStartedActivityForResult
        assertEquals(UserLoginActivity::class.java.name, toLogin.intent.component!!.className)
        // Home is paused and stopped while the login screen is in front, then restarted once the
        // result arrives.
        controller.pause().stop()
        val login = Robolectric.buildActivity(UserLoginActivity::class.java, toLogin.intent).setup().get()
        (login.findViewById(R.id.login_email_edit_text) as EditText).setText(ann.email)
        (login.findViewById(R.id.login_password_edit_text) as EditText).setText("secret1")
        login.findViewById(R.id.user_login_button).performClick()
        waitFor("login") { login.isFinishing }
        shadowOf(home).receiveResult(toLogin.intent, Activity.RESULT_OK, null)
        controller.restart().resume()
        waitFor("files") { titles(home).size == 2 }
        assertEquals("个人桌面", (home.findViewById(R.id.activity_title_text_view) as TextView).text.toString())
        // The list shows Notes before Plans even though Plans was added first.
        assertEquals(listOf("Notes", "Plans"), titles(home))
        // Both files are cached in Realm with revision 0, and their ownerName fields carry the two
        // titles.
        val cached = Realm.getDefaultInstance().where(FileEntry::class.java).equalTo("revision", 0).findAll()
        assertEquals(setOf("Notes", "Plans"), cached.map { it.ownerName }.toSet())
    }

    @Test
    fun aFolderLoadFailingThreeTimesSendsTheUserBackToLogin() {
        state.addFile(ann, 0, "Plans", 1)
        signIn(ann)
        // With the remember tokens cleared after signing in, the folder load fails.
        state.rememberTokens.clear()
        val home = Robolectric.buildActivity(FolderActivity::class.java).setup().get()
        waitFor("toast") { ShadowToast.getTextOfLatestToast() == "您的验证失效，请重新登录" }
        val toLogin = shadowOf(home).nextStartedActivityForResult
        assertEquals(UserLoginActivity::class.java.name, toLogin.intent.component!!.className)
        // The login screen is started with requestLogin and receives the stored access token as an
        // extra. The user is logged out and the Realm cache is left empty.
        assertEquals(FolderActivity.requestLogin, toLogin.requestCode)
        assertEquals(AppSettings.getAccessToken(), toLogin.intent.getStringExtra(UserLoginActivity.PARAM_TOKEN))
        assertFalse(AppSettings.isLoggedIn())
        assertEquals(0, Realm.getDefaultInstance().where(FileEntry::class.java).findAll().size)
    }

    // job 2
    @Test
    fun tappingAFolderOpensItsFilesAndTappingADocumentOrSheetOpensTheDocumentScreen() {
        val folder = state.addFile(ann, 0, "Plans", 1)
        state.addFile(ann, folder.id, "Inside", 0)
        val doc = state.addFile(ann, 0, "Notes", 0)
        // Type -1 is a sheet, which opens the document screen just as type 0 does.
        val sheet = state.addFile(ann, 0, "Budget", -1)
        val home = home()
        row(home, "Plans").performClick()
        val child = shadowOf(home).nextStartedActivity
        assertEquals(FolderActivity::class.java.name, child.component!!.className)
        val inner = Robolectric.buildActivity(FolderActivity::class.java, child).setup().get()
        waitFor("child files") { titles(inner) == listOf("Inside") }
        assertEquals("Plans", (inner.findViewById(R.id.activity_title_text_view) as TextView).text.toString())
        // Documents and sheets both start DocumentActivity with requestDocument, and the guid and
        // type are passed in its bundle.
        for ((title, file) in listOf("Notes" to doc, "Budget" to sheet)) {
            row(home, title).performClick()
            val open = shadowOf(home).nextStartedActivityForResult
            assertEquals(DocumentActivity::class.java.name, open.intent.component!!.className)
            assertEquals(FolderActivity.requestDocument, open.requestCode)
            val extras = open.intent.getBundleExtra(DocumentActivity.KEY_DOC_BUNDLE)!!
            assertEquals(file.guid, extras.getString(FileRepository.GUID_KEY))
            assertEquals(file.type, extras.getInt(FileRepository.TYPE_KEY))
        }
    }

    // job 3
    @Test
    fun theCreateMenuMakesAFolderOnTheServerAndANewDocumentOpens() {
        val home = home()
        // The fab opens a type dialog. The folder icon then opens the name input, and the decide
        // button creates the folder.
        home.findViewById(R.id.fab).performClick()
        idle()
        dialog().tap(R.id.create_folder_icon)
        val input = dialog()
        input.type("Trips")
        input.tap(R.id.input_decide_button)
        waitFor("folder row") { titles(home).contains("Trips") }
        assertTrue(state.files.values.any { it.name == "Trips" && it.folder() && it.ownerId == ann.id })
        home.findViewById(R.id.fab).performClick()
        idle()
        dialog().tap(R.id.create_doc_button)
        // Creating the document is asynchronous, so the wait peeks without taking the intent off
        // the queue. The next line then takes it.
        waitFor("document opens") { shadowOf(home).peekNextStartedActivityForResult() != null }
        val open = shadowOf(home).nextStartedActivityForResult
        assertEquals(DocumentActivity::class.java.name, open.intent.component!!.className)
        // The new document is found by the default title it is given, and its guid must be the one
        // DocumentActivity was opened with.
        val created = state.files.values.first { it.name == "无标题" }
        assertEquals(created.guid, open.intent.getBundleExtra(DocumentActivity.KEY_DOC_BUNDLE)!!.getString(FileRepository.GUID_KEY))
    }

    @Test
    fun anExpiredEnterpriseSeesTheExpiryMessageInsteadOfTheCreateMenu() {
        // With this account type the fab shows the expiry alert instead of the create menu, and no
        // file is created.
        ann.accountType = "enterprise_expired"
        val home = home()
        home.findViewById(R.id.fab).performClick()
        idle()
        assertEquals(home.getString(R.string.expires_msg), (dialog().findViewById<TextView>(R.id.alert_msg)).text.toString())
        assertEquals(0, state.files.size)
    }

    @Test
    fun folderNamesOver40AreRefusedAndAnEmptyNameTakesTheDefault() {
        val home = home()
        // Calling onTypeSelected directly skips the fab's type dialog.
        home.onTypeSelected(FileRepository.FOLDER_TYPE)
        idle()
        // A 41-character name is refused with a toast before any request is made.
        dialog().type("x".repeat(41))
        dialog().tap(R.id.input_decide_button)
        assertEquals("新建文件夹的名称长度不能超过40", ShadowToast.getTextOfLatestToast())
        home.onTypeSelected(FileRepository.FOLDER_TYPE)
        idle()
        // Confirming without typing anything creates the folder under the default name.
        dialog().tap(R.id.input_decide_button)
        waitFor("default name") { titles(home) == listOf("新建文件夹") }
    }

    // job 4
    @Test
    fun theFileMenuShowsRowsByOwnershipAndSource() {
        // Owned by bob and shared with ann, so for ann the menu offers quit instead of delete.
        val mine = state.addFile(bob, 0, "Shared", 0)
        state.share(bob, mine, ann)
        state.addFile(ann, 0, "Mine", 0)
        state.addFile(ann, 0, "Box", 1)
        val home = home()
        val own = menuFor(home, "Mine")
        assertTrue(own.shows(R.id.folder_menu_delete_layout) && !own.shows(R.id.folder_menu_quit_layout))
        assertTrue(own.shows(R.id.folder_menu_move_layout) && own.shows(R.id.folder_menu_copy_layout))
        assertEquals("标星", (own.findViewById<TextView>(R.id.folder_menu_favour_button)).text.toString())
        own.dismiss()
        val shared = menuFor(home, "Shared")
        assertTrue(shared.shows(R.id.folder_menu_quit_layout) && !shared.shows(R.id.folder_menu_delete_layout))
        shared.dismiss()
        // A folder's menu hides copy.
        assertFalse(menuFor(home, "Box").shows(R.id.folder_menu_copy_layout))
    }

    @Test
    fun aDocumentDeletedOnItsScreenLeavesRealmAlsoWhenAnotherWasNotStored() {
        val doc = state.addFile(ann, 0, "Notes", 0)
        val home = home()
        row(home, "Notes").performClick()
        val open = shadowOf(home).nextStartedActivityForResult
        // a document opened from the search or the recent list need not be stored here
        shadowOf(home).receiveResult(open.intent, DocumentActivity.RESULT_DELETE, Intent().putExtra(FileRepository.GUID_KEY, "elsewhere"))
        shadowOf(home).receiveResult(open.intent, DocumentActivity.RESULT_DELETE, Intent().putExtra(FileRepository.GUID_KEY, doc.guid))
        // The cached entry is matched by its icon field, which holds the guid.
        assertEquals(0, Realm.getDefaultInstance().where(FileEntry::class.java).equalTo("icon", doc.guid).findAll().size)
    }

    @Test
    fun renameDeleteAndCopyHappenOnTheServerAndInTheList() {
        val doc = state.addFile(ann, 0, "Draft", 0)
        val gone = state.addFile(ann, 0, "Old", 0)
        val home = home()
        menuFor(home, "Draft").tap(R.id.folder_menu_rename_button)
        dialog().type("Final")
        dialog().tap(R.id.input_decide_button)
        waitFor("rename") { titles(home).contains("Final") }
        // The rename reaches `state`, not just the row title.
        assertEquals("Final", doc.name)
        menuFor(home, "Final").tap(R.id.folder_menu_rename_button)
        // An empty name is refused with a toast, and the stored name stays the same.
        dialog().type("")
        dialog().tap(R.id.input_decide_button)
        waitFor("empty name refused") { ShadowToast.getTextOfLatestToast() == "重命名失败" }
        assertEquals("Final", doc.name)
        menuFor(home, "Old").tap(R.id.folder_menu_delete_button)
        dialog().tap(R.id.alert_decide_button)
        waitFor("delete") { !titles(home).contains("Old") }
        assertTrue(gone.deleted)
        menuFor(home, "Final").tap(R.id.folder_menu_copy_button)
        // The copy's title is the original title followed by a fixed suffix.
        waitFor("copy") { titles(home).contains("Final 副本") }
        assertTrue(state.files.values.any { it.name == "Final 副本" && it.ownerId == ann.id })
    }

    @Test
    fun moveGoesThroughTheFolderPickerAndHappensOnTheServer() {
        val target = state.addFile(ann, 0, "Box", 1)
        val doc = state.addFile(ann, 0, "Draft", 0)
        val home = home()
        menuFor(home, "Draft").tap(R.id.folder_menu_move_button)
        val pick = shadowOf(home).nextStartedActivityForResult
        // The move starts MoveFolderActivity for requestMove.
        assertEquals(FolderActivity.requestMove, pick.requestCode)
        val picker = Robolectric.buildActivity(MoveFolderActivity::class.java, pick.intent).setup().get()
        val folders = picker.findViewById(R.id.move_folder_recycler_view) as RecyclerView
        @Suppress("UNCHECKED_CAST")
        val adapter = folders.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // The picker lists only the folder Box, not the document being moved.
        assertEquals(1, adapter.itemCount)
        val holder = adapter.createViewHolder(folders, 0)
        adapter.bindViewHolder(holder, 0)
        holder.itemView.performClick()
        assertTrue(picker.isFinishing)
        // The picker's result is fed back to home, which then moves the file on the server. The
        // file's parent becomes Box, and it leaves the top-level list.
        shadowOf(home).receiveResult(pick.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        waitFor("move") { doc.parentId == target.id && titles(home) == listOf("Box") }
    }

    @Test
    fun starUnstarQuitShareAndShare() {
        val doc = state.addFile(ann, 0, "Draft", 0)
        val theirs = state.addFile(bob, 0, "Theirs", 0)
        state.share(bob, theirs, ann)
        val home = home()
        menuFor(home, "Draft").tap(R.id.folder_menu_favour_button)
        // Starring updates both `state` and the pinned flag of the local entry found through
        // folderOperator.
        waitFor("star") { state.starred(ann, doc) && home.folderOperator.findByGuid(doc.guid)!!.pinned }
        val menu = menuFor(home, "Draft")
        // Once starred, the menu's favour button switches to its unstar label.
        assertEquals("取消标星", (menu.findViewById<TextView>(R.id.folder_menu_favour_button)).text.toString())
        menu.tap(R.id.folder_menu_favour_button)
        waitFor("unstar") { !state.starred(ann, doc) && !home.folderOperator.findByGuid(doc.guid)!!.pinned }
        menuFor(home, "Draft").tap(R.id.folder_menu_share_button)
        val share = shadowOf(home).nextStartedActivity
        assertEquals(CooperateActivity::class.java.name, share.component!!.className)
        // Share opens CooperateActivity with the file's guid.
        assertEquals(doc.guid, share.getStringExtra(FileRepository.GUID_KEY))
        menuFor(home, "Theirs").tap(R.id.folder_menu_quit_button)
        dialog().tap(R.id.alert_decide_button)
        waitFor("quit") { !titles(home).contains("Theirs") }
        // Quitting a shared file removes ann from its collaborators and its row from the list.
        assertFalse(theirs.collaborators.contains(ann.id))
    }

    // job 5
    @Test
    fun theDrawerShowsTheUserAndSwitchesLists() {
        val doc = state.addFile(ann, 0, "Draft", 0)
        state.addFile(ann, 0, "Other", 0)
        // Starring before home opens means the starred list holds only Draft.
        state.star(ann, doc, true)
        val home = home()
        assertEquals("Ann", (home.findViewById(R.id.user_name_text_view) as TextView).text.toString())
        assertEquals(AppSettings.getUserType(), (home.findViewById(R.id.user_type) as TextView).text.toString())
        // The drawer shows the user's name, the type stored in AppSettings, and an upgrade label
        // whose click opens the update_msg alert.
        assertEquals("升级", (home.findViewById(R.id.tv_update) as TextView).text.toString())
        home.findViewById(R.id.tv_update).performClick()
        idle()
        assertEquals(home.getString(R.string.update_msg), dialog().findViewById<TextView>(R.id.alert_msg).text.toString())
        dialog().dismiss()
        // Drawer rows are found by label with SettingFragmentTest.drawerRow. List rows reload the
        // file list, while the other rows swap the fragment in fl_fragment_container.
        SettingFragmentTest.drawerRow(home, "标星文件").performClick()
        waitFor("starred") { titles(home) == listOf("Draft") }
        SettingFragmentTest.drawerRow(home, "最近打开").performClick()
        idle()
        assertTrue(home.supportFragmentManager.findFragmentById(R.id.fl_fragment_container) is RecentFragment)
        SettingFragmentTest.drawerRow(home, "账号设置").performClick()
        idle()
        assertTrue(home.supportFragmentManager.findFragmentById(R.id.fl_fragment_container) is SettingFragment)
        SettingFragmentTest.drawerRow(home, "所有文件").performClick()
        waitFor("personal") { titles(home).toSet() == setOf("Draft", "Other") }
    }

    @Test
    fun enterpriseUsersGetTeamManagementAndTheirTeamRow() {
        val team = state.addTeam("Acme")
        // Joining a team as admin gives the drawer a row for the team and a management row.
        state.joinTeam(ann, team, "admin")
        state.addFile(ann, 0, "Team plan", 0, team)
        val home = home()
        val drawer = home.findViewById(R.id.drawer_layout) as DrawerLayout
        home.supportActionBar!!.customView.findViewById<View>(R.id.drawer_button).performClick()
        // The drawer only reaches its open or closed state after the simulated frames.
        frames(drawer)
        assertTrue(drawer.isDrawerOpen(GravityCompat.START))
        SettingFragmentTest.drawerRow(home, "Acme").performClick()
        frames(drawer)
        // Tapping the team row closes the drawer and shows the team's files under its name.
        assertFalse(drawer.isDrawerVisible(GravityCompat.START))
        assertEquals("Acme", (home.findViewById(R.id.activity_title_text_view) as TextView).text.toString())
        waitFor("team files") { titles(home) == listOf("Team plan") }
        home.findViewById(R.id.fab).performClick()
        idle()
        dialog().tap(R.id.create_folder_icon)
        dialog().type("Team box")
        dialog().tap(R.id.input_decide_button)
        waitFor("team folder") { titles(home) == listOf("Team box", "Team plan") }
        // A folder created while the team list is shown belongs to that team.
        assertEquals(team, state.files.values.first { it.name == "Team box" }.teamId)
        SettingFragmentTest.drawerRow(home, "企业管理").performClick()
        idle()
        assertTrue(home.supportFragmentManager.findFragmentById(R.id.fl_fragment_container) is BusinessFragment)
    }

    // job 6
    @Test
    fun theNotificationButtonOpensMessagesAndShowsTheUnreadCount() {
        val doc = state.addFile(bob, 0, "Shared", 0)
        state.share(bob, doc, ann)
        // The notification count of 2 must appear as the unread badge text.
        state.notify(ann, bob, doc, "评论了", 2)
        val home = home()
        waitFor("count") { (home.findViewById(R.id.unread_notification_count_text_view) as TextView).text.toString() == "2" }
        val bar = home.supportActionBar!!.customView
        bar.findViewById<View>(R.id.notification_button).performClick()
        assertEquals(MessageActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }

    // job 7
    /** A newer client on the stand-in: the dialog, "update" off Wi-Fi, then the download service run. */
    fun runUpdate(apkOnServer: ByteArray? = null): Context {
        // A version code above the installed one makes home show the update dialog. Confirming
        // brings up the network alert, and deciding there starts UpdateDownloadService.
        state.versionCode = 100000
        state.versionDescription = "新功能"
        state.apk = "the new apk".toByteArray()
        val home = home()
        waitFor("update dialog") { ShadowDialog.getLatestDialog() is UpdateInfoDialog }
        assertEquals("新功能", dialog().findViewById<TextView>(R.id.tv_description).text.toString())
        dialog().tap(R.id.bt_update_confirm)
        assertEquals(home.getString(R.string.update_network_msg), dialog().findViewById<TextView>(R.id.alert_title_text).text.toString())
        dialog().tap(R.id.alert_decide_button)
        // Started services are drained until the download service appears, since other services
        // may have been started before it.
        val start = generateSequence { shadowOf(home.application).nextStartedService }
                .first { it.component!!.className == UpdateDownloadService::class.java.name }
        // Replacing state.apk after the check and before the service runs makes the download
        // differ from the bytes set before the dialog.
        if (apkOnServer != null) state.apk = apkOnServer
        val service = Robolectric.buildService(UpdateDownloadService::class.java, start).create().startCommand(0, 1)
        // The wait ends either on a started install activity or on the failure notification.
        waitFor("download") { shadowOf(home.application).peekNextStartedActivity() != null || failureShown(home.application) }
        service.destroy()
        return home.application
    }

    /**
     * Matches the failure text in the EXTRA_TEXT of any posted notification.
     */
    fun failureShown(app: Context) = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
            .any { it.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString() == "下载失败，点击重新下载" }

    @Test
    fun aNewerVersionIsDownloadedCheckedAndOfferedForInstall() {
        val app = runUpdate()
        // A successful download offers the file to the installer as an ACTION_VIEW intent with the
        // APK MIME type, and the file holds exactly the served bytes.
        val install = shadowOf(app as android.app.Application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("the new apk", java.io.File(install.data!!.path!!).readText())
    }

    @Test
    fun aDownloadWhoseMd5DiffersIsNotInstalled() {
        val app = runUpdate("tampered".toByteArray())
        // With differing bytes, the failure notification is shown and no installer is started.
        assertTrue(failureShown(app))
        assertEquals(null, shadowOf(app as android.app.Application).nextStartedActivity)
    }

    @Test
    fun aMinimumVersionAboveTheInstalledOneForcesTheUpdate() {
        state.versionCode = 100000
        // A minimum version above the installed one hides the cancel button, and pressing back in
        // the dialog finishes home.
        state.minVersion = "2.0"
        val home = home()
        waitFor("update dialog") { ShadowDialog.getLatestDialog() is UpdateInfoDialog }
        val forced = dialog() as UpdateInfoDialog
        assertEquals(View.GONE, forced.findViewById<View>(R.id.iv_cancel).visibility)
        forced.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertTrue(home.isFinishing)
    }

    // job 8
    @Test
    fun aLogoutEventReturnsToTheLoginScreen() {
        val home = home()
        // A plain "logout" string posted on the default EventBus makes home log out and start the
        // login screen.
        EventBus.getDefault().post("logout")
        idle()
        val toLogin = shadowOf(home).nextStartedActivityForResult
        assertEquals(UserLoginActivity::class.java.name, toLogin.intent.component!!.className)
        assertFalse(AppSettings.isLoggedIn())
    }
}
