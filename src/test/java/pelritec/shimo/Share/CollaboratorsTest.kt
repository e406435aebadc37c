/*
 * Drives the collaborator screens of a team file under Robolectric. CooperateActivity splits the
 * file's people into a team page and an outside page, and its add menu item leads to
 * AddCooperativeActivity. Each test first seeds users, a team and shares into the inherited state
 * and signs in. It then builds the screens and checks both their views and file.collaborators, the
 * set of user ids the file is shared with. In these seeds that set leaves out the owner. Counts
 * and lists fill in after setup returns, so the checks on them are written as waitFor conditions.
 */
package pelritec.shimo.Share

import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import pelritec.shimo.Core.model.AppConstants
import pelritec.shimo.Core.view.ConfirmDialog
import pelritec.shimo.Core.view.MessageDialog
import pelritec.shimo.StandInTestCase
import pelritec.shimo.shimowendang.AppSettings
import pelritec.shimo.shimowendang.R
import pelritec.shimo.widget.IOSSearchView
import standin.State
@RunWith(RobolectricTestRunner::class)
class CollaboratorsTest : StandInTestCase() {
    /**
     * Set only by seed: me owns the file and creates the team, mate joins the team, and guest gets
     * the file without joining it. Reading any of them before seed throws
     * UninitializedPropertyAccessException, so every test calls seed directly or through openAdd.
     */
    private lateinit var me: State.User
    private lateinit var mate: State.User
    private lateinit var guest: State.User
    private lateinit var file: State.FileNode

    /** me owns a team file shared with a team mate and an outsider; signed in with [edition]. */
    private fun seed(edition: String) {
        me = state.addUser("Ann", "ann@example.com", "secret1")
        mate = state.addUser("Bob", "bob@example.com", "secret1")
        guest = state.addUser("Cat", "cat@example.com", "secret1")
        val team = state.addTeam("Acme")
        state.joinTeam(me, team, "creator")
        state.joinTeam(mate, team, "member")
        file = state.addFile(me, 0, "Plan", 0, team)
        // Two shares, so file.collaborators starts as {mate.id, guest.id}, which the removal and
        // invite tests compare against.
        state.share(me, file, mate)
        state.share(me, file, guest)
        signIn(me)
        // The edition is chosen after sign-in but before any screen is built, because every test
        // starts its activities only after seed.
        AppSettings.setUserType(edition)
    }

    private fun openCollaborators(): CooperateActivity {
        val ctx = RuntimeEnvironment.getApplication()
        // setup() takes the activity through create, start and resume. The intent carries the guid
        // and the numeric id as a string.
        return Robolectric.buildActivity(CooperateActivity::class.java,
                CooperateActivity.createIntent(ctx, file.guid, file.id.toString())).setup().get()
    }

    private fun rows(activity: CooperateActivity, page: Int): RecyclerView {
        val pager = activity.findViewById(R.id.cooperate_activity_viewPager) as ViewPager
        // Switching the page and idling lets the pager lay out that page before its list is read.
        // The child index is assumed to match the page index.
        pager.currentItem = page
        idle()
        return pager.getChildAt(page).findViewById(R.id.member_fragment_recyclerView) as RecyclerView
    }

    /**
     * Reads only the row views currently attached to the RecyclerView, so it reports rows on
     * screen, not adapter items.
     */
    private fun names(list: RecyclerView) = (0 until list.childCount).map {
        (list.getChildAt(it).findViewById(R.id.member_user_name_textView) as TextView).text.toString()
    }

    @Test
    fun collaboratorsShowInTabsAndLongPressRemovesAfterConfirm() {
        // With the enterprise edition the team tab counts Ann (creator) and Bob (member), giving
        // (2). The outside tab counts Cat, who has the file but not the team, giving (1).
        seed(AppConstants.editionLabelEnterprise)
        val activity = openCollaborators()
        val business = activity.findViewById(R.id.cooperate_business_button) as TextView
        waitFor("members") { business.text == "企业成员(2)" }
        assertEquals("外部协作者(1)", (activity.findViewById(R.id.cooperate_external_button) as TextView).text)
        assertTrue((activity.findViewById(R.id.activity_title_text_view) as TextView).isShown)
        // Only the creator's label carries the suffix; a plain member shows the bare name.
        assertEquals(listOf("Ann(创建者)", "Bob"), names(rows(activity, 0)))
        val outside = rows(activity, 1)
        assertEquals(listOf("Cat"), names(outside))

        // A long press on Cat's row opens a ConfirmDialog, and its decide button removes her,
        // shrinking the set from {mate, guest} to {mate}.
        outside.getChildAt(0).performLongClick()
        val confirm = ShadowDialog.getLatestDialog() as ConfirmDialog
        confirm.findViewById<View>(R.id.alert_decide_button).performClick()
        waitFor("removal") { outside.adapter.itemCount == 0 }
        assertEquals(setOf(mate.id), file.collaborators)
    }

    @Test
    fun creatorAndOneselfAreNotRemovable() {
        seed(AppConstants.editionLabelEnterprise)
        // Signing in again as mate makes row 0 the creator and row 1 oneself, so neither long
        // press may offer removal.
        signIn(mate)
        val activity = openCollaborators()
        waitFor("members") { (activity.findViewById(R.id.cooperate_business_button) as TextView).text == "企业成员(2)" }
        val list = rows(activity, 0)
        for (i in 0..1) {
            list.getChildAt(i).performLongClick()
            // Idling first gives any dialog the long press would post a chance to appear before
            // the check.
            idle()
            assertFalse(ShadowDialog.getLatestDialog() is ConfirmDialog)
        }
        // Nothing was removed, so both mate and guest are still on the file.
        assertEquals(2, file.collaborators.size)
    }

    @Test
    fun freeEditionShowsOnlyTheOutsidePage() {
        // The free edition has no team split, so the outside label counts all three people (Ann,
        // Bob, Cat), the pager keeps a single page and the segmented switch is collapsed to zero
        // height.
        seed(AppConstants.editionLabelFree)
        val activity = openCollaborators()
        waitFor("members") { (activity.findViewById(R.id.cooperate_external_button) as TextView).text == "外部协作者(3)" }
        val pager = activity.findViewById(R.id.cooperate_activity_viewPager) as ViewPager
        assertEquals(1, pager.adapter.count)
        assertEquals(0, activity.findViewById(R.id.cooperate_activity_segmented).layoutParams.height)
    }

    // ---- adding collaborators ----

    private lateinit var dan: State.User

    private fun openAdd(vararg teamMates: String): AddCooperativeActivity {
        seed(AppConstants.editionLabelEnterprise)
        dan = state.addUser("Dan", "dan@example.com", "secret1")
        state.joinTeam(dan, me.teamId, "member")
        for (name in teamMates) state.joinTeam(state.addUser(name, "${name.lowercase()}@example.com", "secret1"), me.teamId, "member")
        val activity = openCollaborators()
        // Any bracketed count means the members have loaded; the value itself is not fixed because
        // extra team mates change it.
        waitFor("members") { (activity.findViewById(R.id.cooperate_external_button) as TextView).text.contains("(") }
        shadowOf(activity).clickMenuItem(R.id.add_share_member_item)
        // The intent CooperateActivity started is replayed into a new controller, so
        // AddCooperativeActivity sees exactly the extras it was given.
        val intent = shadowOf(activity).nextStartedActivity
        return Robolectric.buildActivity(AddCooperativeActivity::class.java, intent).setup().get()
    }

    private fun contacts(activity: AddCooperativeActivity) = activity.findViewById(R.id.shimo_contact_listView) as ListView

    private fun tap(list: ListView, name: String) {
        val adapter = list.adapter
        // first throws NoSuchElementException when no row has that name. The item click passes no
        // view and uses the position as the id too.
        val at = (0 until adapter.count).first { (adapter.getItem(it) as pelritec.shimo.model.TeamMember).name == name }
        list.performItemClick(null, at, at.toLong())
    }

    @Test
    fun addCooperativeListsContactsAndInvitesTheSelection() {
        val activity = openAdd()
        val list = contacts(activity)
        // recent contacts (Bob, Cat) are already on the file; the team adds Dan
        waitFor("contacts") { list.adapter.count == 1 }
        tap(list, "Dan")
        (activity.findViewById(R.id.tool_right_button) as Button).performClick()
        // Success is both sides at once: Dan is in the set and the screen is closing.
        waitFor("invite, then close") { file.collaborators.contains(dan.id) && activity.isFinishing }
        assertEquals("添加成功", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun freeEditionStopsAtFiveCollaborators() {
        seed(AppConstants.editionLabelFree)
        // Sharing Scratch with the four users makes them Ann's contacts. Scratch is created
        // without the team argument that the seeded Plan file gets.
        val others = (1..4).map { state.addUser("U$it", "u$it@example.com", "secret1") }
        val scratch = state.addFile(me, 0, "Scratch", 0)
        others.forEach { state.share(me, scratch, it) }
        // Built directly with three present member ids (Ann included), so the screen starts from
        // three, and the list shows U1 to U4, hence 4 rows.
        val intent = AddCooperativeActivity.createIntent(RuntimeEnvironment.getApplication(), file.id.toString(), arrayListOf(me.id, mate.id, guest.id))
        val activity = Robolectric.buildActivity(AddCooperativeActivity::class.java, intent).setup().get()
        val list = contacts(activity)
        waitFor("contacts") { list.adapter.count == 4 }
        // Three present plus three picked makes six, one over the limit the test name gives. The
        // screen must answer with a MessageDialog, invite nobody (the set stays {mate, guest}) and
        // stay open.
        tap(list, "U1"); tap(list, "U2"); tap(list, "U3")
        (activity.findViewById(R.id.tool_right_button) as Button).performClick()
        idle()
        assertTrue(ShadowDialog.getLatestDialog() is MessageDialog)
        assertEquals(2, file.collaborators.size)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun backWithASelectionAsksToSave() {
        val activity = openAdd()
        val list = contacts(activity)
        waitFor("contacts") { list.adapter.count == 1 }
        tap(list, "Dan")
        // With a pick still pending, back asks in a ConfirmDialog instead of closing, as the
        // following isFinishing check shows.
        activity.findViewById(R.id.back_button).performClick()
        val ask = ShadowDialog.getLatestDialog() as ConfirmDialog
        assertFalse(activity.isFinishing)
        ask.findViewById<View>(R.id.alert_decide_button).performClick()
        waitFor("invite, then close") { file.collaborators.contains(dan.id) && activity.isFinishing }
    }

    @Test
    fun aSaveConfirmedOnBackThatFailsKeepsTheScreenAndSaysSo() {
        val activity = openAdd()
        val list = contacts(activity)
        waitFor("contacts") { list.adapter.count == 1 }
        tap(list, "Dan")
        // Removing Dan's account makes the invite that the confirmed back starts fail.
        state.users.remove(dan.id) // Dan's account is gone before the save
        activity.findViewById(R.id.back_button).performClick()
        (ShadowDialog.getLatestDialog() as ConfirmDialog).findViewById<View>(R.id.alert_decide_button).performClick()
        // The failure is reported in a MessageDialog while the screen stays open, so the pick is
        // not lost.
        waitFor("the failure") { ShadowDialog.getLatestDialog() is MessageDialog }
        assertFalse(activity.isFinishing)
    }

    @Test
    fun searchFiltersAndInvitesOnlyTheChosenHit() {
        val activity = openAdd("Eve")
        val list = contacts(activity)
        // Dan and Eve are the two team mates not on the file.
        waitFor("contacts") { list.adapter.count == 2 }
        tap(list, "Dan")
        val search = activity.findViewById(R.id.sv_search) as IOSSearchView
        search.setText("eve")
        // The count is checked right after setText with no idle, so filtering happens in the same
        // call.
        assertEquals(1, list.adapter.count)
        tap(list, "Eve")
        (activity.findViewById(R.id.tool_right_button) as Button).performClick()
        waitFor("invite") { file.collaborators.size == 3 }
        val eve = state.userByEmail("eve@example.com")
        // Dan was picked before the search but is not invited, so a query change drops earlier
        // picks: the set grows from two to three with only Eve added.
        assertEquals(setOf(mate.id, guest.id, eve.id), file.collaborators)
    }
}
