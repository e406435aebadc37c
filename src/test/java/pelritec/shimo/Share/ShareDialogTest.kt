package pelritec.shimo.Share

import android.content.ClipboardManager
import android.content.Context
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import pelritec.shimo.Core.share.ShareCallback
import pelritec.shimo.Core.share.WeChatShare
import pelritec.shimo.StandInTestCase
import pelritec.shimo.shimowendang.R

/** A host as DocumentActivity is for these dialogs: it gets the share target picked. */
class ShareHost : AppCompatActivity(), ShareCallback {
    val calls = ArrayList<String>()
    override fun onCreate(savedInstanceState: Bundle?) { setTheme(R.style.AppTheme); super.onCreate(savedInstanceState) }
    override fun onResult(link: String, platform: Int) { calls += "wechat$platform $link" }
    override fun onWarning(link: String) { calls += "weibo $link" }
    override fun onInfo(link: String) { calls += "qq $link" }
    override fun onSuccess(link: String) { calls += "mail $link" }
    override fun onFailure(link: String) { calls += "sms $link" }
    override fun onCancel(link: String) { calls += "more $link" }
}

@RunWith(RobolectricTestRunner::class)
class ShareDialogTest : StandInTestCase() {

    @Test
    fun modeDialogSetsLinkModesOnTheServerAndOpensTheShareSheet() {
        val me = state.addUser("Ann", "ann@example.com", "secret1")
        val file = state.addFile(me, 0, "Plan", 0)
        signIn(me)
        val host = Robolectric.buildActivity(ShareHost::class.java).setup().get()
        // as DocumentActivity's share button builds it
        val dialog = ShareModeDialog(host, file.guid, "${file.id}", "private", "")
        dialog.showDialog()
        val info = dialog.findViewById<TextView>(R.id.share_permission_info_textView)
        assertEquals("只有协作成员可以查看、编辑文件", info.text)

        dialog.findViewById<View>(R.id.share_permission_readonly_button).performClick()
        waitFor("readonly") { ShadowToast.getTextOfLatestToast() == "已设置为只读" }
        assertEquals("readonly", file.mode)
        dialog.findViewById<View>(R.id.share_permission_write_button).performClick()
        waitFor("editable") { ShadowToast.getTextOfLatestToast() == "已设置为可写" }
        assertEquals("editable", file.mode)
        assertEquals("获得分享链接的人可以查看、编辑文件", info.text)

        dialog.findViewById<View>(R.id.share_open_button).performClick()
        idle()
        val sheet = ShadowDialog.getLatestDialog() as ShareDialog
        val grid = sheet.findViewById<GridView>(R.id.share_file_gridView)
        assertEquals(8, grid.adapter.count)
        for (i in 0 until 8) {
            val item = grid.adapter.getView(i, null, grid)
            item.findViewById<View>(R.id.share_type_item_button).performClick()
        }
        val link = "/s/${file.guid}"
        assertEquals(listOf("wechat${WeChatShare.SCENE_SESSION} $link", "wechat${WeChatShare.SCENE_TIMELINE} $link",
                "weibo $link", "qq $link", "mail $link", "sms $link", "more $link"), host.calls)
        val clip = (host.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip
        assertEquals("${System.getProperty("shimo.base.url")}$link", clip!!.getItemAt(0).uri.toString())
        assertEquals("已经复制到剪切板", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun onlyTheOwnerChangesTheMode() {
        val owner = state.addUser("Ann", "ann@example.com", "secret1")
        val me = state.addUser("Bob", "bob@example.com", "secret1")
        val file = state.addFile(owner, 0, "Plan", 0)
        state.share(owner, file, me)
        signIn(me)
        val host = Robolectric.buildActivity(ShareHost::class.java).setup().get()
        val dialog = ShareModeDialog(host, file.guid, "${file.id}", "private", "")
        dialog.showDialog()
        dialog.findViewById<View>(R.id.share_permission_write_button).performClick()
        Thread.sleep(500)
        idle()
        assertEquals("private", file.mode)
        assertEquals("只有协作成员可以查看、编辑文件", dialog.findViewById<TextView>(R.id.share_permission_info_textView).text)
    }
}
