/*
 * Screen that only sets its layout and a fixed title; it holds no logic or data of its own.
 */
package pelritec.shimo.Home

import android.os.Bundle
import pelritec.shimo.Core.hash.setCustomTitle
import pelritec.shimo.shimowendang.BaseAppCompatActivity
import pelritec.shimo.shimowendang.R

class RecentOpenActivity : BaseAppCompatActivity() {

    companion object {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recent_open)
        setCustomTitle(this, "最近使用")
    }
}
