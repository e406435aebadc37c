package pelritec.shimo.Document

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.webkit.WebView
import pelritec.shimo.Core.hash.Logger
import pelritec.shimo.Core.hash.setCustomTitle
import pelritec.shimo.shimowendang.BaseAppCompatActivity
import pelritec.shimo.shimowendang.R

class ExternalWebActivity : BaseAppCompatActivity() {
    private var title: String = ""
    private var link: String = ""
    private var history = false

    private fun ensureHttpPrefix() {
        if (!link.startsWith("http://", true) && !link.startsWith("https://", true)) {
            link = "http://$link"
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        val handled: Boolean
        if (item?.itemId == android.R.id.home) {
            finish()
            handled = true
        } else {
            handled = super.onOptionsItemSelected(item)
        }

        return handled
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_external_web)

        try {
            val bundle = intent.extras
            title = bundle.getString(PARAM_WEB_TITLE)
            link = bundle.getString(PARAM_WEB_LINK)
            history = bundle.getBoolean(PARAM_WEB_HISTORY)
            Logger.info("external web link", link)

            val web = findViewById(R.id.external_web_view) as WebView
            web.webViewClient = ExternalWebViewClient()

            ensureHttpPrefix()
            web.loadUrl(link)
        } catch (e: NullPointerException) {
            Logger.error("param error", "link = null")
        }

        setCustomTitle(this, title)
    }
    companion object {
        @JvmField
        val PARAM_WEB_TITLE = "web.title"
        @JvmField
        val PARAM_WEB_LINK = "web.link"
        @JvmField
        val PARAM_WEB_HISTORY = "web.history"

        /**
         * A null history argument is stored as false, so every intent built here carries all three
         * extras.
         */
        fun createIntent(context: Context, title: String, link: String, history: Boolean? = false): Intent {
            val intent = Intent(context, ExternalWebActivity::class.java)
            val bundle = Bundle()
            bundle.putString(PARAM_WEB_TITLE, title)
            bundle.putString(PARAM_WEB_LINK, link)
            bundle.putBoolean(PARAM_WEB_HISTORY, history ?: false)
            intent.putExtras(bundle)

            return intent
        }
    }
}
