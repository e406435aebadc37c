/*
 * Renders share-target rows from parallel label and icon arrays and routes taps to the
 * ShareCallback. Each row's button stores its position in its tag, and ShareTypeClickListener maps
 * that position to a channel. For the copy-link entry the listener writes the link to the
 * clipboard itself. Taps do nothing while link is null; a dialog, when set, is dismissed before
 * dispatch.
 */
package pelritec.shimo.Share.adapter

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import android.os.RemoteException
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageButton
import android.widget.TextView

import pelritec.shimo.Core.hash.Logger
import pelritec.shimo.Core.hash.showToast
import pelritec.shimo.Core.share.ShareCallback
import pelritec.shimo.Core.share.WeChatShare
import pelritec.shimo.Core.socket.UrlConfig
import pelritec.shimo.Share.ShareDialog
import pelritec.shimo.shimowendang.R
import pelritec.shimo.shimowendang.ShiMoApplication

import com.growingio.android.sdk.agent.VdsAgent
import com.growingio.android.sdk.instrumentation.Instrumented

/**
 * Adapter to handle types of share
 */
class ShareTypeAdapter(private val inflater: LayoutInflater, private val handle: ShareCallback) : BaseAdapter() {

    /**
     * Order matters: onClick dispatches by position, so each label's and icon's index must match
     * its case in the when block.
     */
    private val labels = arrayOf("微信好友", "微信朋友圈", "新浪微博",
            "QQ", "邮件", "信息", "复制链接", "更多")

    private val icons = intArrayOf(R.mipmap.share_wechat, R.mipmap.share_wechat_friend, R.mipmap.share_weibo, R.mipmap.share_qq, R.mipmap.share_email,
            R.mipmap.share_message, R.mipmap.share_url, R.mipmap.share_more)

    /**
     * Passed unchanged to the callbacks; only the copy-link case prefixes it with
     * UrlConfig.getDefaultBaseUrl().
     */
    var link: String? = null
    var dialog: ShareDialog? = null

    fun getLabel(position: Int): String {
        return labels[position]
    }

    override fun getCount(): Int {
        return labels.size
    }

    override fun getItem(position: Int): Any {
        return getLabel(position)
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: inflater.inflate(R.layout.item_share_type, null)

        val button = view.findViewById<ImageButton>(R.id.share_type_item_button)
        // Each bind sets a fresh listener that reads the tag at click time, so the position stored
        // just below decides the channel.
        button.setOnClickListener(ShareTypeClickListener())
        button.tag = position

        val textView = view.findViewById<TextView>(R.id.share_type_item_textView)

        button.background = ShiMoApplication.getInstance().resources.getDrawable(icons[position])

        textView.text = labels[position]

        return view
    }

    inner class ShareTypeClickListener : View.OnClickListener {

        @Instrumented
        override fun onClick(v: View?) {
            VdsAgent.onClick(this, v)
            val shareLink = link
            if (shareLink == null || v == null || v.tag == null) return

            dialog?.dismiss()

            val type = v.tag as Int
            when (type) {
                0 -> handle.onWeChat(shareLink, WeChatShare.SCENE_SESSION)
                1 -> handle.onWeChat(shareLink, WeChatShare.SCENE_TIMELINE)
                7 -> handle.onOtherApp(shareLink)
                3 -> handle.onQq(shareLink)
                5 -> handle.onSms(shareLink)
                4 -> handle.onMail(shareLink)
                2 -> handle.onWeibo(shareLink)
                6 -> {
                    val app = ShiMoApplication.getInstance()
                    val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    // Plain string concatenation with no separator added, so the base URL or the
                    // link has to supply any slash.
                    val uri = Uri.parse(UrlConfig.getDefaultBaseUrl() + shareLink)
                    val clip = ClipData.newRawUri("link", uri)

                    // A RemoteException while setting the clip shows a failure toast instead of
                    // propagating.
                    try {
                        clipboard.primaryClip = clip
                        showToast(app, "已经复制到剪切板")
                    } catch (e: RemoteException) {
                        showToast(app, "复制到剪切板失败")
                    }
                }
                else -> Logger.error("share button click", "but have not this share type " + type)
            }
        }
    }
}
