/*
 * Logs each URL the WebView is about to load and each page that finishes, without changing
 * navigation.
 */
package pelritec.shimo.Document

import android.webkit.WebView
import android.webkit.WebViewClient

import pelritec.shimo.Core.hash.Logger

/**
 * Keeps every link of the external page inside ExternalWebActivity's own WebView.
 */
class ExternalWebViewClient : WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        Logger.info("external load url", url.toString())
        // False lets the WebView load the URL itself.
        return false
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        Logger.info("external finish load url", url ?: "url == null")
        super.onPageFinished(view, url)
    }
}
