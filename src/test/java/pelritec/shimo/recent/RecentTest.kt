/*
 * Checks the launcher's recent-files page against the StandInServer while signed in as ann. Tests
 * record opening times in the server State and switch FolderActivity's drawer to the recent page.
 * They then read the rows exactly as the adapter binds them. The page groups files under date
 * headers, opens documents and folders, shows an empty view, and acts on the server through a
 * long-press menu. recent() builds the screen once per test, but rows are rebuilt on every read,
 * so checks inside waitFor see the adapter's latest data.
 */
package pelritec.shimo.recent

import android.app.Dialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import pelritec.shimo.Document.DocumentActivity
import pelritec.shimo.Home.FileRepository
import pelritec.shimo.Home.FolderActivity
import pelritec.shimo.Setting.SettingFragmentTest
import pelritec.shimo.Share.CooperateActivity
import pelritec.shimo.StandInTestCase
import pelritec.shimo.shimowendang.AppSettings
import pelritec.shimo.shimowendang.R
import standin.State
import java.util.Calendar
import java.util.TimeZone

/** Issue 6 jobs 1-2: the drawer's "最近打开" list of the launcher, signed in. */
@RunWith(RobolectricTestRunner::class)
class RecentTest : StandInTestCase() {
    lateinit var ann: State.User
    lateinit var bob: State.User
    lateinit var home: FolderActivity
    /**
     * A day is 86,400,000 ms and this value is a Long, so opened's daysAgo * day stays exact. For
     * 40 days that is 3,456,000,000 ms, which would overflow an Int.
     */
    val day = 24 * 3600 * 1000L

    @Before
    fun seed() {
        ann = state.addUser("Ann", "ann@x.io", "secret1")
        bob = state.addUser("Bob", "bob@x.io", "secret1")
    }

    /** ann opened [f] [daysAgo] days ago. */
    fun opened(f: State.FileNode, daysAgo: Int = 0) =
            state.recent.getOrPut(ann.id) { LinkedHashMap() }.put(f.id, System.currentTimeMillis() - daysAgo * day)

    /** The launcher signed in as ann, switched to "最近打开" from its drawer, with the first load answered. */
    fun recent(): RecentFragment {
        // Signing in must come before the activity is built; otherwise the launcher starts the
        // login screen, as AppShellTest shows.
        signIn(ann)
        home = Robolectric.buildActivity(FolderActivity::class.java).setup().get()
        // Both the folder list and the user type must have arrived before the drawer is used.
        waitFor("folder load") { home.folderAdapter.items != null && AppSettings.getUserType().isNotEmpty() }
        SettingFragmentTest.drawerRow(home, "最近打开").performClick()
        idle()
        val fragment = home.supportFragmentManager.findFragmentById(R.id.fl_fragment_container) as RecentFragment
        // Waits until the latest dialog is no longer showing. If no dialog was ever shown, the ?.
        // call gives null, which is not true, so the wait ends at once.
        waitFor("recent load") { ShadowDialog.getLatestDialog()?.isShowing != true }
        return fragment
    }

    /** The rows as the list binds them. */
    fun rows(f: RecentFragment): List<View> {
        val rv = f.view!!.findViewById<RecyclerView>(R.id.rv_content)
        @Suppress("UNCHECKED_CAST")
        val adapter = rv.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // Each position gets a new ViewHolder bound through the adapter, so no RecyclerView layout
        // pass is needed. Views from an earlier call do not follow later data changes.
        return (0 until adapter.itemCount).map {
            adapter.createViewHolder(rv, adapter.getItemViewType(it)).apply { adapter.bindViewHolder(this, it) }.itemView
        }
    }

    /**
     * Header rows carry tv_date and file rows carry home_title_textView, so a list reads as
     * headers and titles in adapter order.
     */
    fun text(v: View) = (v.findViewById<TextView?>(R.id.tv_date) ?: v.findViewById<TextView>(R.id.home_title_textView)).text.toString()
    fun texts(f: RecentFragment) = rows(f).map { text(it) }
    fun row(f: RecentFragment, title: String) = rows(f).first { text(it) == title }
    /**
     * createdFromResId is the resource id the shadowed drawable was loaded from, which the tests
     * compare with R.mipmap ids.
     */
    fun icon(v: View) = shadowOf(v.findViewById<ImageView>(R.id.home_icon_imageView).drawable).createdFromResId
    fun dialog(): Dialog = ShadowDialog.getLatestDialog()
    fun Dialog.tap(id: Int) { findViewById<View>(id).performClick(); idle() }
    /**
     * A long press opens the row's menu, and after the idle that menu is the latest dialog.
     */
    fun menuFor(f: RecentFragment, title: String): Dialog { row(f, title).performLongClick(); idle(); return dialog() }

    // job 1
    @Test
    fun theRecentListShowsFilesUnderDateHeadersAndOpensThem() {
        val doc = state.addFile(ann, 0, "Notes", 0)
        val shared = state.addFile(ann, 0, "Team doc", 0)
        state.share(ann, shared, bob)
        state.share(ann, shared, state.addUser("Cid", "cid@x.io", "secret1"))
        val sheet = state.addFile(ann, 0, "Budget", -1)
        val folder = state.addFile(ann, 0, "Plans", 1)
        opened(folder, 40)
        opened(sheet, 3)
        opened(shared, 1)
        opened(doc)
        val f = recent()
        // Files opened now and 1, 3 and 40 days ago. Notes falls under 今天 (today), Team doc under
        // 昨天 (yesterday), Budget under 七天内 (within seven days) and Plans under 三十天前 (thirty days
        // ago), newest first.
        assertEquals(listOf("今天", "Notes", "昨天", "Team doc", "七天内", "Budget", "三十天前", "Plans"), texts(f))
        assertEquals(R.mipmap.doc_icon, icon(row(f, "Notes")))
        // Shared with two users, Team doc shows the shared-document icon instead of doc_icon.
        assertEquals(R.mipmap.share_doc_icon, icon(row(f, "Team doc")))
        row(f, "Budget").performClick()
        val open = shadowOf(home).nextStartedActivityForResult
        assertEquals(DocumentActivity::class.java.name, open.intent.component!!.className)
        // The support library packs the fragment's index into the upper 16 bits of the request
        // code, so masking with 0xffff recovers the code that was passed.
        assertEquals(FolderActivity.requestDocument, open.requestCode and 0xffff) // the fragment's own request code
        val extras = open.intent.getBundleExtra(DocumentActivity.KEY_DOC_BUNDLE)!!
        assertEquals(sheet.guid, extras.getString(FileRepository.GUID_KEY))
        assertEquals(FileRepository.SHEET_TYPE, extras.getInt(FileRepository.TYPE_KEY))
        row(f, "Plans").performClick()
        // A folder row starts FolderActivity again rather than DocumentActivity.
        assertEquals(FolderActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }

    @Test
    fun openingTimesAreReadAsUtcWhateverTheDevicesZone() {
        val zone = TimeZone.getDefault()
        // Calendar.getInstance below uses this zone. In UTC+8, one second past local midnight is
        // 16:00:01 UTC on the previous day, so reading it in the wrong zone would move Notes under
        // yesterday.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"))
        try {
            val doc = state.addFile(ann, 0, "Notes", 0)
            val justAfterMidnight = Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 1)
            }.timeInMillis
            // Written directly because opened() can only step back whole days from the current
            // moment.
            state.recent.getOrPut(ann.id) { LinkedHashMap() }[doc.id] = justAfterMidnight
            assertEquals(listOf("今天", "Notes"), texts(recent()))
        } finally {
            // The default zone is process-wide, so it is restored even when an assertion fails.
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun anEmptyListShowsTheEmptyViewAndTappingItReloads() {
        val f = recent()
        val empty = f.view!!.findViewById<View>(R.id.layout_empty)
        // No file has been opened yet, so the first load is empty.
        assertEquals(View.VISIBLE, empty.visibility)
        assertEquals("暂无最近打开文件", f.view!!.findViewById<TextView>(R.id.empty_title).text.toString())
        opened(state.addFile(ann, 0, "Notes", 0))
        // Tapping the empty view reloads, picking up the file opened after the first load.
        empty.performClick()
        waitFor("reload") { texts(f) == listOf("今天", "Notes") }
        assertEquals(View.GONE, empty.visibility)
    }

    // job 2
    @Test
    fun renameDeleteAndStarHappenOnTheServerAndInTheList() {
        val doc = state.addFile(ann, 0, "Draft", 0)
        val old = state.addFile(ann, 0, "Old", 0)
        opened(old)
        opened(doc)
        val f = recent()
        // Rename opens a text-input dialog, which becomes the latest dialog that the next two
        // lines use.
        menuFor(f, "Draft").tap(R.id.folder_menu_rename_button)
        (dialog().findViewById<View>(R.id.input_edit_text) as EditText).setText("Final")
        dialog().tap(R.id.input_decide_button)
        waitFor("rename") { texts(f).contains("Final") }
        // The new name reached the server record, not only the row.
        assertEquals("Final", doc.name)
        val menu = menuFor(f, "Old")
        // ann owns Old, so its menu hides quit and offers delete.
        assertTrue(menu.findViewById<View>(R.id.folder_menu_quit_layout).visibility != View.VISIBLE)
        menu.tap(R.id.folder_menu_delete_button)
        dialog().tap(R.id.alert_decide_button)
        waitFor("delete") { texts(f) == listOf("今天", "Final") }
        assertTrue(old.deleted)
        menuFor(f, "Final").tap(R.id.folder_menu_favour_button)
        // Both the server and the rebound row must show the star, the icon switching to
        // doc_favour_icon.
        waitFor("star") { state.starred(ann, doc) && icon(row(f, "Final")) == R.mipmap.doc_favour_icon }
        val unstar = menuFor(f, "Final")
        // For a starred file the same button reads 取消标星 (unstar), and tapping it reverses the
        // star.
        assertEquals("取消标星", unstar.findViewById<TextView>(R.id.folder_menu_favour_button).text.toString())
        unstar.tap(R.id.folder_menu_favour_button)
        waitFor("unstar") { !state.starred(ann, doc) && icon(row(f, "Final")) == R.mipmap.doc_icon }
    }

    @Test
    fun quitShareLeavesASharedFileAndShareOpensTheCollaborators() {
        val theirs = state.addFile(bob, 0, "Theirs", 0)
        state.share(bob, theirs, ann)
        opened(theirs)
        val f = recent()
        menuFor(f, "Theirs").tap(R.id.folder_menu_share_button)
        // Share starts CooperateActivity from the hosting activity.
        val share = shadowOf(home).nextStartedActivity
        assertEquals(CooperateActivity::class.java.name, share.component!!.className)
        val menu = menuFor(f, "Theirs")
        // Theirs belongs to bob, so ann's menu hides delete and offers quit instead.
        assertTrue(menu.findViewById<View>(R.id.folder_menu_delete_layout).visibility != View.VISIBLE)
        menu.tap(R.id.folder_menu_quit_button)
        dialog().tap(R.id.alert_decide_button)
        waitFor("quit") { texts(f) == listOf("今天") }
        // Quitting removed ann from the file's collaborators on the server, not just from the
        // list.
        assertTrue(ann.id !in theirs.collaborators)
    }
}
