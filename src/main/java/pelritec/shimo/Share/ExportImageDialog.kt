/*
 * Shows a bottom-anchored dialog that sends the image file at mFilePath to WeChat, Weibo, QQ or
 * email. onCreate inflates the layout and registers the dialog as click listener on six views, and
 * onClick picks the action by view id. Each of the five share branches starts its share, dismisses
 * the dialog and then runs the click callback, while cancel only dismisses. Calling showAtBottom
 * instead of show is what gives the window its animation and full-width bottom placement.
 */
package pelritec.shimo.Share

import android.app.Activity
import android.app.Dialog
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View

import pelritec.shimo.Core.share.QqShare
import pelritec.shimo.Core.share.WeiboShare
import pelritec.shimo.Core.share.WeChatShare
import pelritec.shimo.shimowendang.R

import java.io.File

class ExportImageDialog(private val ctx: Activity, private val mFilePath: String,
                        /**
                         * 点击分享项并关闭dialog后回调
                         */
                        private val click: () -> Unit) : Dialog(ctx, R.style.dialog_theme), View.OnClickListener {

    /**
     * FILL_HORIZONTAL with BOTTOM and zero offsets stretches the window across the screen and pins
     * it to the bottom edge; the attributes must be assigned back to the window to take effect.
     */
    private fun positionWindow() {
        val window = this.window
        //设置窗口弹出动画
        window.setWindowAnimations(R.style.shareDialogWindowAnim)
        val layoutParams = window.attributes
        layoutParams.x = 0
        layoutParams.y = 0
        layoutParams.gravity = Gravity.FILL_HORIZONTAL or Gravity.BOTTOM
        window.attributes = layoutParams
    }

    fun showAtBottom() {
        // The window is set up before show so that the very first display already uses the
        // animation and bottom placement.
        positionWindow()
        setCanceledOnTouchOutside(true)
        show()
    }

    /**
     * Builds an ACTION_SEND intent with a JPEG MIME type, the file as EXTRA_STREAM and an empty
     * EXTRA_TEXT, then starts it from the owning activity.
     */
    fun shareByEmail() {
        val intent = android.content.Intent(android.content.Intent.ACTION_SEND)
        intent.type = "image/jpeg"
        intent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(File(mFilePath)))
        intent.putExtra(android.content.Intent.EXTRA_TEXT, "")
        ctx.startActivity(intent)
    }

    override fun onClick(v: View?) {
        if(v?.id == R.id.ll_wechat_parent) {
            // The two WeChat items call the same method and differ only in this boolean: true
            // here, false for the second item.
            WeChatShare.getInstance().shareImageToWeChat(mFilePath, true)
            dismiss()
            click()
        }
        else if(v?.id == R.id.ll_wechatcomment_parent) {
            WeChatShare.getInstance().shareImageToWeChat(mFilePath, false)
            dismiss()
            click()
        }
        else if(v?.id == R.id.ll_sina_parent) {
            if(ctx is Activity) {
                WeiboShare(ctx).shareImageToWeibo(mFilePath)
            }
            dismiss()
            click()
        }
        else if(v?.id == R.id.ll_qq_parent) {
            if(ctx is Activity) {
                QqShare(ctx).shareImageToQq(mFilePath, ctx)
            }
            dismiss()
            click()
        }
        else if(v?.id == R.id.ll_email_parent) {
            shareByEmail()
            dismiss()
            click()
        }
        else if(v?.id == R.id.tv_cancel) {
            // Cancel skips the click callback, so the callback fires only after a share item was
            // chosen.
            dismiss()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?){
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_export_image)
        findViewById<View>(R.id.ll_wechat_parent).setOnClickListener(this)
        findViewById<View>(R.id.ll_wechatcomment_parent).setOnClickListener(this)
        findViewById<View>(R.id.ll_sina_parent).setOnClickListener(this)
        findViewById<View>(R.id.ll_qq_parent).setOnClickListener(this)
        findViewById<View>(R.id.ll_email_parent).setOnClickListener(this)
        findViewById<View>(R.id.tv_cancel).setOnClickListener(this)
    }

}
