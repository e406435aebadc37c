/*
 * Starts each of the share screens straight from an intent and follows the hand-offs between them.
 * These are SharedActivity's member list and add menu, ShareMethodActivity's first row and search,
 * ContactActivity's multi-select, CooperateAddActivity's recycler list, and ShareDialog2 hosted by
 * ShareHost. Every test seeds through seed, so Cat, a contact not on the file, is the one person
 * to pick, and an unknown address can only be reached by mail. Outcomes are read from the state's
 * collaborators and mails as well as from the views.
 */
package pelritec.shimo.Share

import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import pelritec.shimo.Core.view.ConfirmDialog
import pelritec.shimo.Core.model.ContactSearch
import pelritec.shimo.Home.FileRepository
import pelritec.shimo.Share.adapter.RecentContactAdapter
import pelritec.shimo.StandInTestCase
import pelritec.shimo.model.Contact
import pelritec.shimo.shimowendang.R
import standin.State

/** The "shared with" screens nothing in the app starts: each started with its extras. */
@RunWith(RobolectricTestRunner::class)
class ShareChainTest : StandInTestCase() {
    /**
     * Set by seed; only bob is on file, cat is reachable as a contact.
     */
    private lateinit var me: State.User
    private lateinit var bob: State.User
    private lateinit var cat: State.User
    private lateinit var file: State.FileNode

    /** me owns a file shared with bob; cat is a contact of mine from another file. */
    private fun seed() {
        me = state.addUser("Ann", "ann@example.com", "secret1")
        bob = state.addUser("Bob", "bob@example.com", "secret1")
        cat = state.addUser("Cat", "cat@example.com", "secret1")
        file = state.addFile(me, 0, "Plan", 0)
        state.share(me, file, bob)
        // The second file is not kept, since only the contact it creates is needed.
        state.share(me, state.addFile(me, 0, "Old", 0), cat)
        signIn(me)
    }

    private fun openShared(): SharedActivity {
        val intent = SharedActivity.newIntent(RuntimeEnvironment.getApplication(), file.guid, "${file.id}")
        val screen = Robolectric.buildActivity(SharedActivity::class.java, intent).setup().get()
        val count = screen.findViewById(R.id.share_member_count_textView) as TextView
        // The count includes the owner: two members here while file.collaborators holds only Bob.
        waitFor("members") { count.text == "2位协作成员" }
        return screen
    }

    @Test
    fun sharedListRemovesACollaboratorButNotTheOwner() {
        seed()
        val screen = openShared()
        val list = screen.findViewById(R.id.share_member_listView) as ListView
        // The adapter lists Contact items with the owner first, which fixes positions 0 and 1
        // below.
        assertEquals(listOf("Ann", "Bob"), (0 until list.adapter.count).map { (list.adapter.getItem(it) as Contact).name })
        // The listener is called directly with no view. Position 0 is the owner, so no
        // ConfirmDialog opens.
        list.onItemLongClickListener.onItemLongClick(list, null, 0, 0)
        assertFalse(ShadowDialog.getLatestDialog() is ConfirmDialog)
        list.onItemLongClickListener.onItemLongClick(list, null, 1, 1)
        (ShadowDialog.getLatestDialog() as ConfirmDialog).findViewById<View>(R.id.alert_decide_button).performClick()
        waitFor("removal") { (screen.findViewById(R.id.share_member_count_textView) as TextView).text == "1位协作成员" }
        // The count falls from 2 to 1 while the set becomes empty, so the owner stays listed after
        // the only collaborator is gone.
        assertTrue(file.collaborators.isEmpty())

        shadowOf(screen).clickMenuItem(R.id.add_share_member_item)
        val next = shadowOf(screen).nextStartedActivity
        assertEquals(ShareMethodActivity::class.java.name, next.component!!.className)
        // The hand-off carries the guid under FileRepository.GUID_KEY, the key the other screens
        // read.
        assertEquals(file.guid, next.getStringExtra(FileRepository.GUID_KEY))
    }

    @Test
    fun addByContactInvitesTheChosenContacts() {
        seed()
        val shared = openShared()
        val method = Robolectric.buildActivity(ShareMethodActivity::class.java, ShareMethodActivity.createIntent(shared, file.guid)).setup().get()
        val rows = method.findViewById(R.id.add_contact_listView) as ListView
        // Without a focused search, row 0 is the contact method, and it starts ContactActivity.
        rows.performItemClick(null, 0, 0)
        val intent = shadowOf(method).nextStartedActivity
        // The controller is kept so the test can drive ContactActivity's lifecycle later.
        val controller = Robolectric.buildActivity(ContactActivity::class.java, intent).setup()
        val contacts = controller.get()
        val list = contacts.findViewById(R.id.shimo_contact_listView) as ListView
        // header row + the one contact not yet on the file
        assertEquals(2, list.adapter.count)
        // Position 1 is Cat's row, so this selects her.
        list.performItemClick(null, 1, 1)
        list.performItemClick(null, 1, 1) // the header, now below the selection: selects nothing
        // Still one after the second tap, so Cat was not toggled off.
        assertEquals(1, (list.adapter as pelritec.shimo.Share.adapter.ContactSelectionAdapter).selectedCount)

        // leaving the screen and coming back keeps the list and the selection
        controller.pause().stop().restart().start().resume()
        // The list reference from before the restart is reused, so these checks show that the
        // stop-restart cycle neither reloads away nor clears the rows and the pick.
        assertEquals(2, list.adapter.count)
        assertEquals(1, (list.adapter as pelritec.shimo.Share.adapter.ContactSelectionAdapter).selectedCount)

        (contacts.findViewById(R.id.tool_right_button) as Button).performClick()
        // The right toolbar button invites the pick; the wait needs both Cat on the file and the
        // screen closing.
        waitFor("invite, then close") { file.collaborators.contains(cat.id) && contacts.isFinishing }
    }

    /** ShareMethodActivity with its search focused, which lists the recent contacts. */
    private fun searchingMethodScreen(): Pair<ShareMethodActivity, SearchView> {
        seed()
        val shared = openShared()
        val method = Robolectric.buildActivity(ShareMethodActivity::class.java, ShareMethodActivity.createIntent(shared, file.guid)).setup().get()
        idle()
        // The search lives in the toolbar's menu item. It is expanded before actionView is read,
        // and focus is put on appcompat's inner query field.
        val item = (method.findViewById(R.id.share_method_tool_bar) as Toolbar).menu.findItem(R.id.share_menu_search_item)
        item.expandActionView()
        val search = item.actionView as SearchView
        search.findViewById<View>(android.support.v7.appcompat.R.id.search_src_text).requestFocus()
        return method to search
    }

    @Test
    fun emailInviteFromTheSearch() {
        val (method, search) = searchingMethodScreen()
        val list = method.findViewById(R.id.add_contact_listView) as ListView
        waitFor("recent contacts") { list.adapter is RecentContactAdapter && list.adapter.count == 2 }
        // bob is on the file already: his row has no add button, and the invite row may reuse it
        val bobsRow = list.adapter.getView((0 until 2).first { (list.adapter.getItem(it) as Contact).id == bob.id }, null, list)
        // Bob's row is rendered fresh so its add button shows as invisible before the search.
        assertEquals(View.INVISIBLE, bobsRow.findViewById<View>(R.id.add_contact_button).visibility)
        // Passing false only sets the text without submitting. Idling lets the filter run, and an
        // address matching no contact leaves one invite row.
        search.setQuery("dan@example.com", false)
        idle()
        assertEquals(1, list.adapter.count)
        // Bob's row is handed in as the recycled view, so the VISIBLE check proves binding the
        // invite row resets the button that Bob's row hid.
        val row = list.adapter.getView(0, bobsRow, list)
        assertEquals("邮件邀请", (row.findViewById<View>(R.id.share_member_name_textView) as TextView).text)
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.add_contact_button).visibility)
        row.findViewById<View>(R.id.add_contact_button).performClick()
        // The invite counts as sent once the state records a mail of kind invite to that address.
        waitFor("mail") { state.mails.any { it.to == "dan@example.com" && it.kind == "invite" } }
    }

    @Test
    fun contactRowsOfTheMethodScreenAreNoMethods() {
        val (method) = searchingMethodScreen()
        val list = method.findViewById(R.id.add_contact_listView) as ListView
        waitFor("recent contacts") { list.adapter is RecentContactAdapter && list.adapter.count > 0 }
        // With the search focused, row 0 is a contact, and clicking it starts no activity.
        list.performItemClick(null, 0, 0)
        assertNull(shadowOf(method).nextStartedActivity)
    }

    @Test
    fun cooperateAddInvitesThePickedContact() {
        seed()
        // Built by hand with both keys, the file id as a string.
        val intent = android.content.Intent(RuntimeEnvironment.getApplication(), CooperateAddActivity::class.java)
                .putExtra(FileRepository.GUID_KEY, file.guid).putExtra(FileRepository.FILE_ID_KEY, "${file.id}")
        ContactSearch.getInstance().reset() // earlier tests' screens leave it filled
        // Only create() runs, so everything the test later waits for is started during creation.
        val screen = Robolectric.buildActivity(CooperateAddActivity::class.java, intent).create().get()
        val list = screen.findViewById(R.id.cooperate_add_recyclerView) as RecyclerView
        val adapter = list.adapter as CooperateContactAdapter
        var redrawn = 0
        // Counts full redraws from here on; the check that follows expects exactly two.
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() { override fun onChanged() { redrawn++ } })
        // the list is redrawn once the recent contacts came and again once bob shows as a collaborator
        waitFor("contacts") { adapter.itemCount == 2 && screen.model.isExcluded(bob.id) }
        assertEquals(2, redrawn)
        // A view holder of type 0 is created and bound to Cat's position outside any layout, so
        // her selection control can be clicked directly.
        val row = adapter.createViewHolder(list, 0)
        adapter.bindViewHolder(row, (0 until 2).first { adapter.getContact(it).id == cat.id })
        row.selectedView.performClick()
        // The add menu item sends the invite for the selection.
        shadowOf(screen).clickMenuItem(R.id.add_share_member_item)
        waitFor("invite, then close") { file.collaborators.contains(cat.id) && screen.isFinishing }
        assertEquals("添加成功", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun shareDialog2SetsModesAndOpensTheMemberList() {
        seed()
        val host = Robolectric.buildActivity(ShareHost::class.java).setup().get()
        // ShareDialog2 has a single declared constructor that is not public, so it is made
        // accessible and called with host, guid, id string, the "private" mode and an empty
        // string.
        val make = ShareDialog2::class.java.declaredConstructors.single().apply { isAccessible = true }
        val dialog = make.newInstance(host, file.guid, "${file.id}", "private", "") as ShareDialog2
        dialog.show()
        val grid = dialog.findViewById<View>(R.id.share_file_gridView2)
        // In private mode the target grid is hidden.
        assertEquals(View.GONE, grid.visibility)
        dialog.findViewById<View>(R.id.share_type_readonly_button).performClick()
        // Choosing read-only must change the mode in the state and reveal the grid.
        waitFor("readonly") { file.mode == "readonly" && grid.visibility == View.VISIBLE }
        assertEquals("只读", (dialog.findViewById<View>(R.id.share_mode_textView) as TextView).text)
        val sheet = grid as android.widget.GridView
        assertEquals(8, sheet.adapter.count)
        sheet.adapter.getView(3, null, sheet).findViewById<View>(R.id.share_type_item_button).performClick()
        // Position 3 calls the host's onQq, with the link passed as "/s/" plus the guid and no
        // base URL, unlike the full url ShareDialogTest expects from ShareDialog.
        assertEquals(listOf("qq /s/${file.guid}"), host.calls)
        dialog.findViewById<View>(R.id.share_member_button).performClick()
        // The member button starts SharedActivity from the host.
        assertEquals(SharedActivity::class.java.name, shadowOf(host).nextStartedActivity.component!!.className)
    }
}
