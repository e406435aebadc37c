/*
 * Builds ACTION_SEND intents limited to the QQ package and wraps them in a chooser. An image is
 * sent as a file Uri, and a link as plain text that follows the content. The activity passed to
 * the constructor is not kept; each method uses its from argument.
 */
package pelritec.shimo.Core.share

import android.app.Activity
import android.content.Intent
import android.net.Uri
import pelritec.shimo.Core.socket.UrlConfig
import java.io.File

/**
 * Shares to the QQ app through Android's send intent; each call starts it from the given activity.
 */
class QqShare(activity: Activity) {

    fun shareImageToQq(path: String, from: Activity) {
        val intent = Intent(Intent.ACTION_SEND).setPackage(QQ_PACKAGE)
        intent.type = "image/jpeg"
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(File(path)))
        from.startActivity(Intent.createChooser(intent, "分享到QQ"))
    }

    fun shareLinkToQq(title: String?, content: String?, link: String, from: Activity) {
        val intent = Intent(Intent.ACTION_SEND).setPackage(QQ_PACKAGE)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_SUBJECT, title)
        // A null content becomes the text null before the link. The link is appended to the
        // default base URL, so it must be a path.
        intent.putExtra(Intent.EXTRA_TEXT, "$content " + UrlConfig.getDefaultBaseUrl() + link)
        from.startActivity(Intent.createChooser(intent, "分享到QQ"))
    }

    companion object {
        const val QQ_PACKAGE = "com.tencent.mobileqq"
    }
}
