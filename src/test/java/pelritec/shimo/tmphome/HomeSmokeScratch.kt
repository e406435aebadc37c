package pelritec.shimo.tmphome

import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pelritec.shimo.Home.FolderActivity
import pelritec.shimo.Home.MoveFolderActivity
import pelritec.shimo.Home.NotSupportActivity
import pelritec.shimo.Home.RecentOpenActivity
import pelritec.shimo.Home.HistoryActivity
import pelritec.shimo.Home.SearchActivity
import pelritec.shimo.RecentMessage.MessageActivity
import pelritec.shimo.shimowendang.AppSettings
import pelritec.shimo.shimowendang.R
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class HomeSmokeScratch {
    @Test
    fun smoke() {
        val server = StandInServer.start()
        try {
            val st = server.state()
            val u = st.addUser("Ann", "ann@x.io", "secret1")
            val folder = st.addFile(u, 0, "Folder A", 1)
            st.addFile(u, 0, "Doc B", 0)
            st.addFile(u, folder.id, "Inner", 0)
            val ctl = Robolectric.buildActivity(FolderActivity::class.java).setup(); val a = ctl.get()
            shadowOf(Looper.getMainLooper()).idle()
            val next = shadowOf(a).nextStartedActivityForResult
            val login = Robolectric.buildActivity(pelritec.shimo.Userinfo.UserLoginActivity::class.java, next.intent).setup().get()
            (login.findViewById(R.id.login_email_edit_text) as TextView).text = "ann@x.io"
            (login.findViewById(R.id.login_password_edit_text) as TextView).text = "secret1"
            login.findViewById(R.id.user_login_button).performClick()
            for (k in 0..30) { Thread.sleep(200); shadowOf(Looper.getMainLooper()).idle() }
            println("login finishing=" + login.isFinishing + " loggedIn=" + AppSettings.isLoggedIn())
            shadowOf(a).receiveResult(next.intent, android.app.Activity.RESULT_OK, null)
            ctl.pause().stop().restart().start().resume()
            for (k in 0..20) { Thread.sleep(200); shadowOf(Looper.getMainLooper()).idle() }
            print(a.window.decorView, "")
            val menu = a.findViewById(R.id.home_menu_recyclerView) as RecyclerView
            menu.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1500, View.MeasureSpec.EXACTLY)); menu.layout(0,0,600,1500)
            val ad = menu.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
            println("menu rows " + menu.childCount + " count " + ad.itemCount)
            for (i in listOf(1, 2, 4, 0)) {
                val h = ad.createViewHolder(menu, 0); ad.bindViewHolder(h, i)
                println("row $i: " + (h.itemView.findViewById(R.id.menu_title) as TextView).text)
                h.itemView.performClick(); shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(500); shadowOf(Looper.getMainLooper()).idle()
                println("after menu $i title=" + (a.findViewById(R.id.activity_title_text_view) as TextView).text)
            }
            print(a.window.decorView, "")
            a.findViewById(R.id.fab).performClick(); shadowOf(Looper.getMainLooper()).idle()
            println("dialog " + org.robolectric.shadows.ShadowDialog.getLatestDialog())
            Robolectric.buildActivity(MessageActivity::class.java).setup(); Thread.sleep(800); shadowOf(Looper.getMainLooper()).idle()
            Robolectric.buildActivity(NotSupportActivity::class.java, NotSupportActivity.createIntent(a, "x")).setup()
            Robolectric.buildActivity(RecentOpenActivity::class.java).setup()
            Robolectric.buildActivity(HistoryActivity::class.java).setup()
            Robolectric.buildActivity(MoveFolderActivity::class.java, MoveFolderActivity.createIntent(a, 0, "n", "g")).setup()
            val si = android.content.Intent(a, SearchActivity::class.java).putExtra("parentId", 0).putExtra("fileGuid", "")
            Robolectric.buildActivity(SearchActivity::class.java, si).setup()
            println("ALL OK")
        } finally {
            server.stop()
        }
    }

    private fun print(view: View, indent: String) {
        if (view.visibility != View.VISIBLE) return
        val id = if (view.id != View.NO_ID) try { " #" + view.resources.getResourceEntryName(view.id) } catch (e: Exception) { "" } else ""
        val text = if (view is TextView && view.text.isNotEmpty()) " \"${view.text}\"" else ""
        println("$indent${view.javaClass.simpleName}$id$text")
        if (view is ViewGroup) for (i in 0 until view.childCount) print(view.getChildAt(i), "$indent  ")
    }
}
