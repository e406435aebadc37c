/*
 * Drives SearchActivity under Robolectric against files created in the shared state. seed creates
 * the owner and its documents, search signs that owner in, starts the screen with the extras it
 * reads and types a keyword, and rows and titles bind every adapter position into a real item
 * view, so assertions read what the list would show. The tests check matching and tapping, the
 * empty and cover views, paging by scrolling, and that HistoryActivity and RecentOpenActivity come
 * up. seed must run before search, because search signs in the user that seed assigns to ann.
 */
package pelritec.shimo.Home

import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import pelritec.shimo.Document.DocumentActivity
import pelritec.shimo.StandInTestCase
import pelritec.shimo.model.FileEntry
import pelritec.shimo.shimowendang.R
import standin.State

@RunWith(RobolectricTestRunner::class)
class SearchActivityTest : StandInTestCase() {
    /**
     * Assigned only in seed; being lateinit, it throws on access if search runs in a test that
     * never seeded.
     */
    private lateinit var ann: State.User

    /** SearchActivity as started with the extras it reads, signed in as Ann, with [text] typed into its search field. */
    private fun search(text: String): SearchActivity {
        signIn(ann)
        // parentId 0 is the same parent that seed adds every file under.
        val intent = Intent(RuntimeEnvironment.getApplication(), SearchActivity::class.java).putExtra("parentId", 0).putExtra("fileGuid", "")
        // setup() takes the activity through create, start and resume, so the search field exists
        // before the text is set.
        val screen = Robolectric.buildActivity(SearchActivity::class.java, intent).setup().get()
        (screen.findViewById(R.id.search_searchView) as EditText).setText(text)
        return screen
    }

    private fun seed(vararg names: String): List<State.FileNode> {
        ann = state.addUser("Ann", "ann@example.com", "secret1")
        // Each name becomes a document owned by ann under parent 0, returned in argument order, so
        // destructuring a call's result yields its first name's node.
        return names.map { state.addFile(ann, 0, it, FileRepository.DOC_TYPE) }
    }

    /** The result rows as the list binds them. */
    private fun rows(screen: SearchActivity): List<View> {
        val adapter = screen.searchAdapter
        // A fresh holder is created and bound for every position with view type 0, rather than
        // reading laid-out children, so rows the RecyclerView has not laid out are checked too.
        return (0 until adapter.itemCount).map { i ->
            adapter.createViewHolder(screen.recyclerView, 0).also { adapter.bindViewHolder(it, i) }.itemView
        }
    }

    private fun titles(screen: SearchActivity) = rows(screen).map { it.findViewById<TextView>(R.id.home_title_textView).text.toString() }

    @Test
    fun typedKeywordListsTheMatchingFilesAndATapOpensThem() {
        // Only the first node is kept. The folder and the other user's file added next show that a
        // folder also matches while another owner's file with the keyword does not.
        val (doc) = seed("Plan notes", "Budget")
        val folder = state.addFile(ann, 0, "Plans", FileRepository.FOLDER_TYPE)
        state.addFile(state.addUser("Bob", "bob@example.com", "secret2"), 0, "Bob's plan", FileRepository.DOC_TYPE)
        val screen = search("plan")
        // The lowercase keyword must match the capitalised names, and the document must come
        // before the folder.
        waitFor("results") { titles(screen) == listOf("Plan notes", "Plans") }
        assertEquals(View.GONE, screen.findViewById<View>(R.id.search_coverView).visibility)

        // Row 1 is the folder: tapping it starts FolderActivity with the folder's guid instead of
        // opening a document.
        rows(screen)[1].performClick()
        val inFolder = shadowOf(screen).nextStartedActivity
        assertEquals(FolderActivity::class.java.name, inFolder.component!!.className)
        assertEquals(folder.guid, inFolder.getStringExtra(FileRepository.GUID_KEY))
        rows(screen)[0].performClick()
        // A document opens for a result with FolderActivity's request code, and its guid sits
        // inside the bundle extra, not at the top level of the intent.
        val open = shadowOf(screen).nextStartedActivityForResult
        assertEquals(DocumentActivity::class.java.name, open.intent.component!!.className)
        assertEquals(FolderActivity.requestDocument, open.requestCode)
        assertEquals(doc.guid, open.intent.getBundleExtra(DocumentActivity.KEY_DOC_BUNDLE)!!.getString(FileRepository.GUID_KEY))
    }

    @Test
    fun noMatchShowsTheEmptyViewAndBlankTextTheCover() {
        seed("Plan")
        val screen = search("zzz")
        val empty = screen.findViewById<View>(R.id.empty_search_layout)
        waitFor("empty view") { empty.visibility == View.VISIBLE }
        assertEquals("无搜索结果", (screen.findViewById(R.id.empty_search_title) as TextView).text.toString())
        (screen.findViewById(R.id.search_searchView) as EditText).setText("  ")
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.search_coverView).visibility)
    }

    @Test
    fun scrollingToTheLastRowLoadsTheNextPageThenSaysThereIsNoMore() {
        // 25 documents make a first page of 20 and a second of 5, so the second scroll finds
        // nothing left.
        seed(*Array(25) { "Doc $it" })
        val screen = search("doc")
        waitFor("first page") { screen.searchAdapter.itemCount == 20 }
        val list = screen.recyclerView
        // Scrolling needs a layout pass to take effect; measuring and laying out at a fixed
        // 1080x1920 makes the list bind its last position.
        fun scrollToEnd() {
            list.scrollToPosition(list.adapter.itemCount - 1)
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 1920)
        }
        scrollToEnd()
        waitFor("second page") { titles(screen).size == 25 }
        // 25 titles ending in Doc 24 show that the second page is appended after the first rather
        // than replacing it.
        assertEquals("Doc 24", titles(screen).last())
        scrollToEnd()
        // A scroll after the last page only shows this toast.
        assertEquals("没有更多数据", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun historyListsTheStoredFiles() {
        // The entry is written straight into the default Realm with no server call, so
        // HistoryActivity's one row comes from stored FileEntry rows and shows ownerName as its
        // title.
        val realm = Realm.getDefaultInstance()
        realm.executeTransaction { it.copyToRealm(FileEntry().apply { icon = "g1"; ownerName = "Kept"; type = FileRepository.DOC_TYPE }) }
        val history = Robolectric.buildActivity(HistoryActivity::class.java).setup().get()
        val list = history.findViewById(R.id.histroy_recyclerView) as RecyclerView
        val adapter = list.adapter as HistoryAdapter
        assertEquals(1, adapter.itemCount)
        val row = adapter.createViewHolder(list, 0).also { adapter.bindViewHolder(it, 0) }
        assertEquals("Kept", row.itemView.findViewById<TextView>(R.id.home_title_textView).text.toString())
    }

    @Test
    fun recentOpenScreenStarts() {
        val recent = Robolectric.buildActivity(RecentOpenActivity::class.java).setup().get()
        // The title is read from the action bar's custom view.
        assertEquals("最近使用", (recent.supportActionBar!!.customView.findViewById<TextView>(R.id.activity_title_text_view)).text.toString())
    }
}
