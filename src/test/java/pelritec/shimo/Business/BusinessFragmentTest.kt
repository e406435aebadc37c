/*
 * Checks the enterprise member screen reached from the home drawer: its three tabs for members,
 * external collaborators and disabled users, and the page behind each tab. Each test seeds a team
 * and users in state, signs in the creator and opens the screen through openBusiness. It then
 * reads each MemberFragment's rows by binding them directly. Tab labels carry counts in
 * parentheses, which the tests use to tell when loading has ended.
 */
package pelritec.shimo.Business

import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import pelritec.shimo.Home.FolderActivity
import pelritec.shimo.Setting.SettingFragmentTest
import pelritec.shimo.StandInTestCase
import pelritec.shimo.shimowendang.AppSettings
import pelritec.shimo.shimowendang.R
import standin.State

@RunWith(RobolectricTestRunner::class)
class BusinessFragmentTest : StandInTestCase() {
    lateinit var admin: State.User
    var team = 0

    /**
     * setup runs after the user has joined as a member, so it can override the role or set flags
     * such as outsider. The email is the lowercased name on a fixed domain.
     */
    fun member(name: String, setup: State.User.() -> Unit = {}) =
            state.addUser(name, "${name.lowercase()}@x.io", "secret1").also { state.joinTeam(it, team, "member"); it.setup() }

    /** A signed-in enterprise admin opening the drawer row "企业管理", [before] run just before the tap. */
    fun openBusiness(before: () -> Unit = {}): FolderActivity {
        signIn(admin)
        val home = Robolectric.buildActivity(FolderActivity::class.java).setup().get()
        // The tap comes only after user info has loaded, so a change made in before is first met
        // by the requests the tap sets off.
        waitFor("user info") { AppSettings.getUserType().isNotEmpty() }
        before()
        SettingFragmentTest.drawerRow(home, "企业管理").performClick()
        idle()
        return home
    }

    fun pages(home: FolderActivity) = home.supportFragmentManager.fragments.filterIsInstance<MemberFragment>()

    fun names(page: MemberFragment): List<String> {
        val list = page.contentView!!.findViewById<RecyclerView>(R.id.member_fragment_recyclerView)
        @Suppress("UNCHECKED_CAST")
        val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // Each position gets a fresh holder bound by hand, so rows outside the visible area are
        // read as well.
        return (0 until adapter.itemCount).map {
            val holder = adapter.createViewHolder(list, adapter.getItemViewType(it))
            adapter.bindViewHolder(holder, it)
            holder.itemView.findViewById<TextView>(R.id.member_user_name_textView).text.toString()
        }
    }

    @Test
    fun membersOutsidersAndDisabledFillTheirTabs() {
        team = state.addTeam("Acme")
        admin = member("Boss") { teamRole = "creator" }
        member("Bob")
        member("Olga") { outsider = true }
        member("Dan") { disabled = true }
        val home = openBusiness()
        val tabs = listOf(R.id.member_button_business, R.id.member_button_external, R.id.member_button_disable)
                .map { home.findViewById(it) as RadioButton }
        // Labels end in a closing parenthesis once their count is filled in.
        waitFor("counts") { tabs.all { it.text.endsWith(")") } }
        assertEquals("已禁用成员(1)", tabs[2].text.toString())
        // The creator counts as an enterprise member, giving 2 here. The outsider and the disabled
        // user are counted only in their own tabs.
        assertEquals("企业成员(2)", tabs[0].text.toString())
        assertEquals("外部协作者(1)", tabs[1].text.toString())
        val byType = pages(home).associateBy { it.arguments.getInt(MemberFragment.PAGE_TYPE_KEY) }
        assertEquals(listOf("Boss", "Bob"), names(byType[BusinessFragment.TAB_BUSINESS]!!))
        assertEquals(listOf("Olga"), names(byType[BusinessFragment.TAB_EXTERNAL]!!))
        assertEquals(listOf("Dan"), names(byType[BusinessFragment.TAB_DISABLE]!!))
        val pager = home.findViewById(R.id.business_fragment_viewPager) as ViewPager
        // Tabs and pager follow each other both ways: a tab click moves the pager, and moving the
        // pager checks the tab.
        tabs[2].performClick()
        assertEquals(2, pager.currentItem)
        pager.currentItem = 1
        assertEquals(true, tabs[1].isChecked)
    }

    /** The three pages load at once: with an expired access token each refreshes it, and none logs out. */
    @Test
    fun anExpiredAccessTokenStillLoadsEveryPage() {
        team = state.addTeam("Acme")
        admin = member("Boss") { teamRole = "creator" }
        member("Olga") { outsider = true }
        // Tokens expire after the home screen has its user info but before the three pages ask for
        // members.
        val home = openBusiness { state.expireAccessTokens() }
        waitFor("counts") { (home.findViewById(R.id.member_button_external) as RadioButton).text.toString() == "外部协作者(1)" }
        assertTrue(AppSettings.isLoggedIn())
    }

    @Test
    fun anEmptyPageRetriesOnTap() {
        team = state.addTeam("Acme")
        admin = member("Boss") { teamRole = "creator" }
        val home = openBusiness()
        val outsiders = pages(home).first { it.arguments.getInt(MemberFragment.PAGE_TYPE_KEY) == BusinessFragment.TAB_EXTERNAL }
        // With only the creator, the external tab's count is 0 and its page shows the empty
        // layout.
        waitFor("empty") { (home.findViewById(R.id.member_button_external) as RadioButton).text.toString() == "外部协作者(0)" }
        val empty = outsiders.contentView!!.findViewById<View>(R.id.empty_folder_layout)
        assertEquals(View.VISIBLE, empty.visibility)
        // The outsider is added after the empty page has loaded, so only a retry can show it.
        member("Olga") { outsider = true }
        empty.performClick()
        waitFor("retried") { empty.visibility == View.GONE }
        assertEquals(listOf("Olga"), names(outsiders))
        assertEquals("外部协作者(1)", (home.findViewById(R.id.member_button_external) as RadioButton).text.toString())
    }
}
