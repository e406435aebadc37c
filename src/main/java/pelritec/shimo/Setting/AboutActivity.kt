/*
 * Builds the About screen from a fixed layout in one onCreate pass. The toolbar becomes the
 * support action bar first, and then a custom title view with its own back button fills the bar. A
 * service button opens the agreement page under the default base URL in ExternalWebActivity. The
 * version text view shows the app's version string.
 */
package pelritec.shimo.Setting

import android.os.Bundle
import android.support.v7.app.ActionBar
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.TextView
import pelritec.shimo.Core.hash.configureActionBar
import pelritec.shimo.Core.hash.getVersionString
import pelritec.shimo.Core.socket.UrlConfig
import pelritec.shimo.Document.ExternalWebActivity
import pelritec.shimo.shimowendang.BaseAppCompatActivity
import pelritec.shimo.shimowendang.R
import com.growingio.android.sdk.agent.VdsAgent
import com.growingio.android.sdk.instrumentation.Instrumented

class AboutActivity : BaseAppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.activity_about)
        // Must come before supportActionBar is used below, since until then supportActionBar is
        // null and the custom view would be silently skipped.
        this.setSupportActionBar(findViewById(R.id.about_tool_bar) as Toolbar)
        configureActionBar(this)

        val inflater = layoutInflater
        val view = inflater.inflate(R.layout.layout_title_bar, null)
        // MATCH_PARENT on both axes makes the custom title view fill the whole action bar.
        val params = ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT)
        val title = view.findViewById<TextView>(R.id.activity_title_text_view)
        title.text = "关于示例应用"
        view.findViewById<View>(R.id.back_button).setOnClickListener(object : View.OnClickListener {
            @Instrumented
            override fun onClick(v: View?) {
                VdsAgent.onClick(this, v)
                // Closing the activity returns to the previous screen, acting as the title bar's
                // back action.
                finish()
            }
        })
        supportActionBar?.setCustomView(view, params)

        findViewById(R.id.service_button).setOnClickListener(object : View.OnClickListener {
            @Instrumented
            override fun onClick(v: View?) {
                VdsAgent.onClick(this, v)
                // The page URL is the default base URL plus "/agreement", shown under the same
                // title as this screen.
                val intent = ExternalWebActivity.createIntent(this@AboutActivity, "关于示例应用", UrlConfig.getDefaultBaseUrl() + "/agreement")
                startActivity(intent)
            }
        })

        (this.findViewById(R.id.about_version_text_view) as TextView).setText(getVersionString())
    }

}
