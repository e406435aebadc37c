/*
 * Decides how the WebView handles each navigation. A URL that starts with the bridge scheme prefix
 * is not loaded; instead the page's queued messages are pulled by script and the result goes to
 * the JsonBridgeHandle. Every other URL loads normally, and page start and finish are only logged.
 */
package pelritec.shimo.Document

import android.graphics.Bitmap
import android.webkit.ValueCallback
import android.webkit.WebView
import android.webkit.WebViewClient

import pelritec.shimo.Core.hash.Logger

class JsBridgeWebViewClient(val bridgeHandle: JsonBridgeHandle) : WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        // Bridge requests are not navigations: pull the queued messages from the page instead
        if (url != null && view != null && url.startsWith("wvjbscheme")) {
            // The callback runs after the script finishes and receives its result encoded as a
            // JSON string.
            view.evaluateJavascript("WebViewJavascriptBridge._fetchQueue();", object : ValueCallback<String> {
                override fun onReceiveValue(s: String?) {
                    bridgeHandle.handleMessage(s as String)
                }
            })
            // Returning true cancels the WebView's own load of the bridge URL.
            return true
        }
        Logger.debug("load url", url.toString())
        return false
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        Logger.debug("finish load url", url ?: "url == null")
        super.onPageFinished(view, url)
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        Logger.debug("start load url", url ?: "url == null")
    }
}
