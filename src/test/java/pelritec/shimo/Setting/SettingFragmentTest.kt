/*
 * Tests the account settings reached from the FolderActivity launcher's drawer. openSettings
 * creates a user with an account type, lets a callback add server data, signs in, waits for the
 * user type, taps the drawer row by its title and sizes the settings ListView. row and tapRow bind
 * and click adapter positions, and started() pops the next activity the launcher started; each
 * test replays that intent into the screen it checks. Avatar, rename and dialog checks work
 * through the header row and the dialogs it shows, while the other rows lead to separate
 * activities.
 */
package pelritec.shimo.Setting

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.text.InputType
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import pelritec.shimo.Core.Service.SocketService
import pelritec.shimo.Core.view.ImagePickerDialog
import pelritec.shimo.Core.view.InputDialog
import pelritec.shimo.Document.ExternalWebActivity
import pelritec.shimo.Home.FolderActivity
import pelritec.shimo.Image.MediaActivity
import pelritec.shimo.StandInTestCase
import pelritec.shimo.Userinfo.UserLoginActivity
import pelritec.shimo.shimowendang.AppSettings
import pelritec.shimo.shimowendang.R
import standin.State
import java.io.File
import android.net.Uri
import android.provider.MediaStore
import io.realm.Realm
import pelritec.shimo.model.FileEntry

@RunWith(RobolectricTestRunner::class)
class SettingFragmentTest : StandInTestCase() {
    /**
     * Set by openSettings and read by every helper below, so openSettings must run first in each
     * test.
     */
    lateinit var user: State.User
    lateinit var home: FolderActivity
    lateinit var list: ListView

    /** A signed-in launcher, then the drawer row "账号设置", as the user reaches the settings. */
    fun openSettings(accountType: String = "personal_free", seed: (State.User) -> Unit = {}) {
        user = state.addUser("Ann", "ann@x.io", "secret1")
        user.accountType = accountType
        // The callback runs before signIn, so data it adds exists when the launcher first loads.
        seed(user)
        signIn(user)
        home = Robolectric.buildActivity(FolderActivity::class.java).setup().get()
        // The drawer row is tapped only once the user type is stored.
        waitFor("user info") { AppSettings.getUserType().isNotEmpty() }
        drawerRow(home, "账号设置").performClick()
        idle()
        list = home.findViewById(R.id.setting_activity_listView) as ListView
        // Measured and laid out at a fixed 720x4000, so the list has a size before its rows are
        // bound and clicked.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 720, 4000)
    }

    /**
     * Binds a fresh view for the position; row 0 is the header holding the avatar, the name editor
     * and the upgrade label.
     */
    fun row(position: Int): View = list.adapter.getView(position, null, list)

    fun tapRow(position: Int) {
        // The position doubles as the item id.
        list.performItemClick(row(position), position, position.toLong())
        idle()
    }

    /**
     * Pops the launcher's next started intent, so each call consumes one; the settings screen
     * starts activities through its host.
     */
    fun started(): Intent = shadowOf(home).nextStartedActivity

    fun pickAvatar(button: Int) {
        row(0).findViewById<View>(R.id.setting_item_photo_imageView).performClick()
        idle()
        // The newest ImagePickerDialog is taken, because dialogs shown earlier stay in the shown
        // list.
        ShadowDialog.getShownDialogs().filterIsInstance<ImagePickerDialog>().last().findViewById<Button>(button).performClick()
        idle()
    }

    fun uploaded(bytes: ByteArray) {
        // The stored avatar must be a link under the server's avatar path, and the bytes kept
        // under the part after /uploads/ must equal the picked file, so the upload is checked end
        // to end.
        waitFor("avatar saved") { AppSettings.getAvatar().startsWith(state.uploadLink("avatar/")) && state.uploads[AppSettings.getAvatar().substringAfter("/uploads/")].contentEquals(bytes) }
        // The server's user record holds the same link as the local setting.
        assertEquals(AppSettings.getAvatar(), user.avatar)
    }

    /** Gallery, then camera: one test, as qiniu's UploadManager is built once per process (see report). */
    @Test
    fun avatarFromTheGalleryAndTheCameraIsUploadedAndStored() {
        openSettings()
        // Marks the device as having a camera before either pick.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA, true)
        // The middle button is the gallery choice and the top button the camera, as the intents
        // started after each show.
        pickAvatar(R.id.setting_sheet_middle_button)
        // No storage permission yet: the fragment asks, and the grant reaches it through the host.
        val ask = shadowOf(home).lastRequestedPermission
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, ask.requestedPermissions[0])
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        // The grant goes to the host activity with the request code it asked with.
        home.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        val gallery = shadowOf(home).nextStartedActivityForResult
        assertEquals(MediaActivity::class.java.name, gallery.intent.component!!.className)
        // 300 known bytes, so the uploaded copy can be compared byte for byte.
        val photo = File.createTempFile("avatar", ".jpg").apply { writeBytes(ByteArray(300) { it.toByte() }) }
        // The gallery result carries the picked file's path in the data extra.
        shadowOf(home).receiveResult(gallery.intent, Activity.RESULT_OK, Intent().putExtra("data", photo.path))
        uploaded(photo.readBytes())

        // The camera permission is granted beforehand, so the capture intent is the next one
        // started.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        pickAvatar(R.id.setting_sheet_top_button)
        val capture = shadowOf(home).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.action)
        // The capture intent names its output file; the test writes the shot there and returns no
        // data.
        val shot = File((capture.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT))!!.path!!)
        // The parent directory may not exist yet, so it is created before writing.
        shot.parentFile!!.mkdirs()
        shot.writeBytes(ByteArray(200) { (it * 7).toByte() })
        shadowOf(home).receiveResult(capture.intent, Activity.RESULT_OK, null)
        uploaded(shot.readBytes())
    }

    @Test
    fun renameSendsTheNameAndRefusesAnEmptyOne() {
        openSettings()
        fun rename(name: String) {
            // The name editor opens from the header's setting_version_layout.
            row(0).findViewById<View>(R.id.setting_version_layout).performClick()
            idle()
            // The newest InputDialog is used, since the dialog from the first rename stays in the
            // shown list.
            val dialog = ShadowDialog.getShownDialogs().filterIsInstance<InputDialog>().last()
            dialog.inputView!!.setText(name)
            dialog.findViewById<View>(R.id.input_decide_button).performClick()
        }
        rename("Annie")
        waitFor("renamed") { ShadowToast.getTextOfLatestToast() == "修改用户名成功" }
        assertEquals("Annie", user.name)
        assertEquals("Annie", AppSettings.getUserName())
        assertEquals("Annie", (home.findViewById(R.id.user_name_text_view) as TextView).text.toString())
        // An empty name is refused, and neither the server user nor the stored name changes.
        rename("")
        waitFor("refused") { ShadowToast.getTextOfLatestToast() == "修改用户名失败" }
        assertEquals("Annie", user.name)
        assertEquals("Annie", AppSettings.getUserName())
    }

    /**
     * Taps the row, replays the started intent into ChangeInfoActivity, fills both fields and
     * presses the toolbar's right button, returning the screen so callers can check whether it
     * finished.
     */
    fun changeInfo(position: Int, first: String, second: String): ChangeInfoActivity {
        tapRow(position)
        val screen = Robolectric.buildActivity(ChangeInfoActivity::class.java, started()).setup().get()
        (screen.findViewById(R.id.first_edit_text) as EditText).setText(first)
        (screen.findViewById(R.id.second_edit_text) as EditText).setText(second)
        screen.findViewById(R.id.tool_right_button).performClick()
        return screen
    }

    @Test
    fun changeEmailIsCheckedByTheServer() {
        openSettings()
        // Row 2 is the email change: the first field takes the current password, the second the
        // new address.
        val wrong = changeInfo(2, "nope12", "new@x.io")
        val input = (wrong.findViewById(R.id.second_edit_text) as EditText).inputType
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, input)
        waitFor("refused") { ShadowToast.getTextOfLatestToast() == "密码错误" }
        // A wrong password leaves the screen open.
        assertFalse(wrong.isFinishing)
        val right = changeInfo(2, "secret1", "new@x.io")
        waitFor("sent") { right.isFinishing }
        assertEquals("验证链接已发送至邮箱：new@x.io", ShadowToast.getTextOfLatestToast())
        // Success finishes with RESULT_OK, and the server keeps the new address as pending rather
        // than as the email.
        assertEquals(Activity.RESULT_OK, shadowOf(right).resultCode)
        assertEquals("new@x.io", user.pendingEmail)
    }

    @Test
    fun changePasswordChecksLengthThenTheCurrentPassword() {
        openSettings()
        // Five characters is under the 6 to 20 range and 21 over it; both get the length toast,
        // checked without waiting on the server.
        val short = changeInfo(3, "secret1", "12345")
        idle()
        assertEquals("请保持密码长度在6 ~ 20位", ShadowToast.getTextOfLatestToast())
        changeInfo(3, "secret1", "x".repeat(21))
        assertEquals("请保持密码长度在6 ~ 20位", ShadowToast.getTextOfLatestToast())
        val wrong = changeInfo(3, "wrong99", "better22")
        waitFor("refused") { ShadowToast.getTextOfLatestToast() == "更改密码失败" }
        assertFalse(wrong.isFinishing || short.isFinishing)
        // The stored password is unchanged after both refusals.
        assertEquals("secret1", user.password)
        val right = changeInfo(3, "secret1", "better22")
        waitFor("changed") { right.isFinishing }
        assertEquals("密码已修改", ShadowToast.getTextOfLatestToast())
        assertEquals("better22", user.password)
    }

    @Test
    fun notificationTogglesPushLocallyAndCommentMailOnTheServer() {
        openSettings()
        // Set on the server before the screen opens, so the email switch must start unchecked.
        user.commentMail = "off"
        tapRow(5)
        val screen = Robolectric.buildActivity(NotificationActivity::class.java, started()).setup().get()
        // The email switch becomes visible only once its state has loaded.
        waitFor("state loaded") { screen.emailSwitch.visibility == View.VISIBLE }
        assertFalse(screen.emailSwitch.isChecked)
        screen.emailSwitch.performClick()
        waitFor("comment mail on") { user.commentMail == "on" }
        // Push is a local setting: a tap flips it in AppSettings at once, whatever its starting
        // value.
        val push = !AppSettings.isPushOpen()
        screen.pushSwitch.performClick()
        assertEquals(push, AppSettings.isPushOpen())
    }

    @Test
    fun aboutShowsTheVersionAndOpensTheTerms() {
        openSettings()
        // Row 7 opens the about screen.
        tapRow(7)
        val about = Robolectric.buildActivity(AboutActivity::class.java, started()).setup().get()
        val version = (about.findViewById(R.id.about_version_text_view) as TextView).text.toString()
        assertTrue(version.isNotEmpty())
        about.findViewById(R.id.service_button).performClick()
        val terms = shadowOf(about).nextStartedActivity
        assertEquals(ExternalWebActivity::class.java.name, terms.component!!.className)
        val web = Robolectric.buildActivity(ExternalWebActivity::class.java, terms).setup().get()
        // The terms page is the base-URL system property followed by /agreement.
        assertEquals(System.getProperty("shimo.base.url") + "/agreement", shadowOf(web.findViewById(R.id.external_web_view) as android.webkit.WebView).lastLoadedUrl)
    }

    @Test
    fun accountScreenShowsTheEmailAndOpensBothChanges() {
        // AccountActivity is started directly, without the launcher.
        user = state.addUser("Ann", "ann@x.io", "secret1")
        signIn(user)
        val account = Robolectric.buildActivity(AccountActivity::class.java).setup().get()
        assertEquals("ann@x.io", (account.findViewById(R.id.first_item_detail_text_view) as TextView).text.toString())
        account.findViewById(R.id.change_email_button).performClick()
        val email = shadowOf(account).nextStartedActivityForResult
        assertEquals(AccountActivity.REQUEST_CODE_CHANGE_INFO, email.requestCode)
        // The email change carries EMAIL's value under ChangeInfoActivity.extraKey; 0 is the
        // default returned when the extra is missing.
        assertEquals(AccountInfoType.EMAIL.value, email.intent.getIntExtra(ChangeInfoActivity.extraKey, 0))
        account.findViewById(R.id.change_password_button).performClick()
        assertEquals(AccountInfoType.PASSWORD.value, shadowOf(account).nextStartedActivity.getIntExtra(ChangeInfoActivity.extraKey, 0))
    }

    @Test
    fun feedbackOpensTheChatAfterThePhoneStateGrant() {
        openSettings()
        // Row 6 is feedback, which first asks for the phone-state permission.
        tapRow(6)
        val ask = shadowOf(home).lastRequestedPermission
        assertEquals(Manifest.permission.READ_PHONE_STATE, ask.requestedPermissions[0])
        // A denial only shows a toast.
        home.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("无权限使用，请打开读取手机状态权限", ShadowToast.getTextOfLatestToast())
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        // Once granted, a second tap opens the chat directly, with the user's email in the
        // clientInfo map.
        tapRow(6)
        val chat = started()
        assertEquals("com.meiqia.meiqiasdk.activity.MQConversationActivity", chat.component!!.className)
        assertEquals("ann@x.io", (chat.getSerializableExtra("clientInfo") as Map<*, *>)["email"])
    }

    @Test
    fun upgradeAndExpiredRowsShowTheLauncherDialogs() {
        // No accountType maps to the trial label in the launcher; an unknown one keeps the stored label.
        AppSettings.setUserType("企业版试用")
        openSettings("enterprise_trial")
        val header = row(0)
        // For this account type the header's tv_update shows the purchase label and opens the
        // launcher's update dialog.
        assertEquals("购买", (header.findViewById(R.id.tv_update) as TextView).text.toString())
        header.findViewById<View>(R.id.tv_update).performClick()
        assertTrue(home.mUpdateDialog!!.isShowing)
        home.mUpdateDialog!!.dismiss()
        // Row 1's tv_more opens the launcher's expiry dialog.
        row(1).findViewById<View>(R.id.tv_more).performClick()
        assertTrue(home.mExpiresDialog!!.isShowing)
    }

    @Test
    fun logoutClearsTheSessionAndBringsTheLoginScreen() {
        // The callback adds a document before sign-in, so the launcher caches it in Realm, which
        // logout must then clear.
        openSettings { state.addFile(it, 0, "Doc", 0) }
        waitFor("files cached") { Realm.getDefaultInstance().where(FileEntry::class.java).findAll().isNotEmpty() }
        // Row 9 is logout.
        tapRow(9)
        // Logout stops SocketService.
        assertEquals(SocketService::class.java.name, shadowOf(home).nextStoppedService.component!!.className)
        waitFor("logged out") { !AppSettings.isLoggedIn() }
        assertEquals("", AppSettings.getAccessToken())
        // The server's remember tokens are gone as well as the local token.
        assertTrue(state.rememberTokens.isEmpty())
        assertTrue(Realm.getDefaultInstance().where(FileEntry::class.java).findAll().isEmpty())
        val login = shadowOf(home).nextStartedActivityForResult
        assertEquals(UserLoginActivity::class.java.name, login.intent.component!!.className)
    }

    companion object {
        /** The drawer row with this title, bound as the drawer's RecyclerView binds it. */
        fun drawerRow(home: FolderActivity, title: String): View {
            val menu = home.findViewById(R.id.home_menu_recyclerView) as RecyclerView
            @Suppress("UNCHECKED_CAST")
            val adapter = menu.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
            for (i in 0 until adapter.itemCount) {
                // Each position is bound with its own view type, and rows without a menu_title
                // view are passed over through the null-safe check.
                val holder = adapter.createViewHolder(menu, adapter.getItemViewType(i))
                adapter.bindViewHolder(holder, i)
                val name = holder.itemView.findViewById<TextView?>(R.id.menu_title)
                if (name?.text?.toString() == title) return holder.itemView
            }
            // No row matched the title, so the test fails, naming it.
            throw AssertionError("no drawer row $title")
        }
    }
}
