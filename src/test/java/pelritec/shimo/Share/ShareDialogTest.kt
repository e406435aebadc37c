/*
 * Covers sharing from a document. DocumentActivity's share panel opens ShareModeDialog, which
 * changes the file's link mode and opens ShareDialog. Its eight targets start chooser, mail or SMS
 * intents or copy to the clipboard. ShareHost is a small AppCompatActivity implementing
 * ShareCallback that records each target call as a string. ShareChainTest uses it for dialogs that
 * report the picked target to their host instead of starting anything themselves.
 */
package pelritec.shimo.Share

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.GridView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import pelritec.shimo.Core.share.QqShare
import pelritec.shimo.Core.share.ShareCallback
import pelritec.shimo.Core.share.WeiboShare
import pelritec.shimo.Document.DocumentActivity
import pelritec.shimo.StandInTestCase
import pelritec.shimo.shimowendang.R
import standin.State

/** A host as DocumentActivity is for these dialogs: it gets the share target picked (ShareChainTest uses it). */
class ShareHost : AppCompatActivity(), ShareCallback {
    /**
     * One entry per callback in call order, target name first; WeChat entries also append the
     * scene number right after the name.
     */
    val calls = ArrayList<String>()
    /**
     * The AppCompat theme is set before super.onCreate because AppCompat views inflated in the
     * dialogs need it.
     */
    override fun onCreate(savedInstanceState: Bundle?) { setTheme(R.style.AppTheme); super.onCreate(savedInstanceState) }
    override fun onWeChat(link: String, scene: Int) { calls += "wechat$scene $link" }
    override fun onWeibo(link: String) { calls += "weibo $link" }
    override fun onQq(link: String) { calls += "qq $link" }
    override fun onMail(link: String) { calls += "mail $link" }
    override fun onSms(link: String) { calls += "sms $link" }
    override fun onOtherApp(link: String) { calls += "more $link" }
}

@RunWith(RobolectricTestRunner::class)
class ShareDialogTest : StandInTestCase() {

    /** Opens [f] in DocumentActivity as the home list does, then its share button and the panel's first item: ShareModeDialog. */
    private fun modeDialogOf(f: State.FileNode): Pair<DocumentActivity, ShareModeDialog> {
        val intent = DocumentActivity.createIntent(RuntimeEnvironment.getApplication(), f.guid, f.id, f.name, 0, "", true, f.type)
        val doc = Robolectric.buildActivity(DocumentActivity::class.java, intent).setup().get().also { idle() }
        // Storage permissions are granted before the share button is pressed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        doc.findViewById(R.id.web_share).performClick()
        waitFor("share panel") { doc.findViewById(R.id.share_item).visibility == View.VISIBLE }
        doc.findViewById(R.id.item_1).performClick()
        idle()
        // The mode dialog is taken as the latest dialog shown after the panel's first item.
        return doc to ShadowDialog.getLatestDialog() as ShareModeDialog
    }

    @Test
    fun modeDialogSetsLinkModesOnTheServerAndTheShareSheetReachesTheDocumentsTargets() {
        val me = state.addUser("Ann", "ann@example.com", "secret1")
        val file = state.addFile(me, 0, "Plan", 0)
        signIn(me)
        val (doc, dialog) = modeDialogOf(file)
        val info = dialog.findViewById<TextView>(R.id.share_permission_info_textView)
        // A new file starts in private mode, and the text says only collaborators get access.
        assertEquals("只有协作成员可以查看、编辑文件", info.text)

        dialog.findViewById<View>(R.id.share_permission_readonly_button).performClick()
        // Each toast is awaited before the mode is read, since the server round trip ends there.
        waitFor("readonly") { ShadowToast.getTextOfLatestToast() == "已设置为只读" }
        assertEquals("readonly", file.mode)
        dialog.findViewById<View>(R.id.share_permission_write_button).performClick()
        waitFor("editable") { ShadowToast.getTextOfLatestToast() == "已设置为可写" }
        assertEquals("editable", file.mode)
        // After switching to editable the text changes to say anyone with the link can view and
        // edit.
        assertEquals("获得分享链接的人可以查看、编辑文件", info.text)

        dialog.findViewById<View>(R.id.share_open_button).performClick()
        idle()
        val grid = (ShadowDialog.getLatestDialog() as ShareDialog).findViewById<GridView>(R.id.share_file_gridView)
        assertEquals(8, grid.adapter.count)
        // nextStartedActivity pops the recorded intent, so each tap sees only its own, and null
        // means the target started nothing.
        fun tap(i: Int): Intent? {
            grid.adapter.getView(i, null, grid).findViewById<View>(R.id.share_type_item_button).performClick()
            idle()
            return shadowOf(doc).nextStartedActivity
        }
        // The full link is the configured base URL plus "/s/" and the guid. Mail and SMS bodies
        // put text before it, so those checks use endsWith.
        val url = "${System.getProperty("shimo.base.url")}/s/${file.guid}"
        // 0 and 1 go to the WeChat SDK stand-in, which starts nothing
        tap(0); tap(1)
        // Targets that go through a chooser are unwrapped to the intent the chooser wraps.
        fun chosen(i: Int) = tap(i)!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(WeiboShare.WEIBO_PACKAGE, chosen(2).`package`)
        assertEquals(QqShare.QQ_PACKAGE, chosen(3).`package`)
        val mail = chosen(4)
        assertEquals(Intent.ACTION_SEND to "plain/text", mail.action to mail.type)
        assertEquals(true, mail.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith(url))
        // SMS is started directly rather than through a chooser.
        val sms = tap(5)!!
        assertEquals(Intent.ACTION_VIEW, sms.action)
        assertEquals(true, sms.getStringExtra("sms_body")!!.endsWith(url))
        assertEquals(null, tap(6))
        // Target 6 starts nothing; it puts the link on the clipboard as a URI item and toasts.
        val clip = (doc.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip
        assertEquals(url, clip!!.getItemAt(0).uri.toString())
        assertEquals("已经复制到剪切板", ShadowToast.getTextOfLatestToast())
        // Target 7 sends the bare link as the whole text.
        assertEquals(url, chosen(7).getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun onlyTheOwnerChangesTheMode() {
        val owner = state.addUser("Ann", "ann@example.com", "secret1")
        val me = state.addUser("Bob", "bob@example.com", "secret1")
        val file = state.addFile(owner, 0, "Plan", 0)
        state.share(owner, file, me)
        signIn(me)
        val dialog = modeDialogOf(file).second
        dialog.findViewById<View>(R.id.share_permission_write_button).performClick()
        // No condition can become true when the expected outcome is that nothing changes, so a
        // fixed pause lets the refused request finish before idling and checking.
        Thread.sleep(500)
        idle()
        assertEquals("private", file.mode)
        assertEquals("只有协作成员可以查看、编辑文件", dialog.findViewById<TextView>(R.id.share_permission_info_textView).text)
    }
}
