/*
 * Starts Android send intents restricted to the Weibo package: one for a local image file and one
 * for a text post with a page link. Each is shown through a chooser with a fixed title.
 */
package pelritec.shimo.Core.share

import android.app.Activity
import android.content.Intent
import android.net.Uri
import pelritec.shimo.Core.socket.UrlConfig
import java.io.File

/**
 * Shares to the Weibo app through Android's send intent.
 */
class WeiboShare(private val activity: Activity) {

    fun shareImageToWeibo(path: String) {
        val intent = Intent(Intent.ACTION_SEND).setPackage(WEIBO_PACKAGE)
        intent.type = "image/jpeg"
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(File(path)))
        activity.startActivity(Intent.createChooser(intent, "分享到微博"))
    }

    fun shareWebpageToWeibo(link: String, title: String?, content: String?) {
        val intent = Intent(Intent.ACTION_SEND).setPackage(WEIBO_PACKAGE)
        intent.type = "text/plain"
        // The link is always prefixed with the default base URL. A null title or content shows up
        // as the word null.
        intent.putExtra(Intent.EXTRA_TEXT, "$title $content " + UrlConfig.getDefaultBaseUrl() + link)
        activity.startActivity(Intent.createChooser(intent, "分享到微博"))
    }

    companion object {
        const val WEIBO_PACKAGE = "com.sina.weibo"
    }
}
