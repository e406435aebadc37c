/*
 * Screen with a fixed layout and a caller-chosen title. createIntent stores the title under the
 * "title" extra, and onCreate reads it back.
 */
package pelritec.shimo.Home

import android.content.Context
import android.content.Intent
import android.os.Bundle
import pelritec.shimo.Core.hash.setCustomTitle
import pelritec.shimo.shimowendang.BaseAppCompatActivity
import pelritec.shimo.shimowendang.R

class NotSupportActivity : BaseAppCompatActivity()  {
    companion object {
        fun createIntent(ctx: Context, title: String): Intent {
            val intent = Intent(ctx, NotSupportActivity::class.java)
            intent.putExtra("title", title)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_not_support)
        val title = intent.extras.getString("title")
        // Falls back to "表格" when the extra is missing; the extras bundle itself must exist, as it
        // does for intents built by createIntent.
        setCustomTitle(this, title ?: "表格")
    }
}
