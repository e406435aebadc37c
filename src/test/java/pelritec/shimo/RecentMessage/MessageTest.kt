/*
 * Exercises MessageActivity, the notifications list, reached the way a user reaches it. ann signs
 * in, the FolderActivity launcher loads, its notification button is tapped, and the intent the
 * button started is replayed into a new MessageActivity. seed creates both users before each test.
 * Each test then adds files, shares and notifications through state, and messages waits until the
 * expected row count is reached, or until the empty view shows when none is expected. The helpers
 * read the ListView's adapter views directly and click through the ListView's item path.
 */
package pelritec.shimo.RecentMessage

import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import pelritec.shimo.Core.socket.HttpManager
import pelritec.shimo.Document.DocumentActivity
import pelritec.shimo.Home.FileRepository
import pelritec.shimo.Home.FolderActivity
import pelritec.shimo.StandInTestCase
import pelritec.shimo.shimowendang.AppSettings
import pelritec.shimo.shimowendang.R
import standin.State

/** Issue 6 job 3: the notifications screen, opened from the launcher's notification button. */
@RunWith(RobolectricTestRunner::class)
class MessageTest : StandInTestCase() {
    lateinit var ann: State.User
    lateinit var bob: State.User
    /**
     * Assigned in messages and kept so a test can drive the screen's lifecycle after it has
     * loaded.
     */
    lateinit var controller: ActivityController<MessageActivity>

    @Before
    fun seed() {
        // Runs before every test, so messages can always sign in ann.
        ann = state.addUser("Ann", "ann@x.io", "secret1")
        bob = state.addUser("Bob", "bob@x.io", "secret1")
    }

    /** ann's messages screen as the home's notifications button starts it, with [count] rows loaded. */
    fun messages(count: Int): MessageActivity {
        signIn(ann)
        val home = Robolectric.buildActivity(FolderActivity::class.java).setup().get()
        // The tap waits for both the folder items and a non-empty user type; the notification
        // button lives in the action bar's custom view.
        waitFor("folder load") { home.folderAdapter.items != null && AppSettings.getUserType().isNotEmpty() }
        home.supportActionBar!!.customView.findViewById<View>(R.id.notification_button).performClick()
        // The intent is taken from the launcher's shadow and replayed, so the screen gets exactly
        // the extras the button put in.
        controller = Robolectric.buildActivity(MessageActivity::class.java, shadowOf(home).nextStartedActivity).setup()
        val screen = controller.get()
        // For a count of 0 the adapter also reports 0 before loading, so the empty view's
        // visibility is what shows loading has finished.
        waitFor("messages") { list(screen).adapter.count == count && (count > 0 || empty(screen).visibility == View.VISIBLE) }
        return screen
    }

    fun list(a: MessageActivity) = a.findViewById(R.id.recent_activity_listView) as ListView
    fun empty(a: MessageActivity) = a.findViewById(R.id.empty_folder_layout)
    fun readAll(a: MessageActivity) = a.supportActionBar!!.customView.findViewById<Button>(R.id.tool_right_button)
    /**
     * Each call binds a new view with no convertView, so it reflects the adapter's current data.
     */
    fun row(a: MessageActivity, i: Int) = list(a).adapter.getView(i, null, list(a))
    fun tap(a: MessageActivity, i: Int) { list(a).performItemClick(row(a, i), i, i.toLong()) }
    fun unreadTip(a: MessageActivity, i: Int) = row(a, i).findViewById<View>(R.id.recent_message_read_tip_imageView).visibility

    @Test
    fun notificationsAreListedOpenedAndAllMarkedRead() {
        val doc = state.addFile(bob, 0, "Shared", 0)
        state.share(bob, doc, ann)
        val comment = state.notify(ann, bob, doc, "评论了", 2)
        // The share and the comment each produce a notification, giving two rows; the comment is
        // row 0.
        val screen = messages(2)
        assertEquals("Shared", row(screen, 0).findViewById<TextView>(R.id.recent_message_name_textView).text.toString())
        // The content is the actor's name, a space, then the notification text.
        assertEquals("Bob 评论了", row(screen, 0).findViewById<TextView>(R.id.recent_message_content_textView).text.toString())
        assertEquals(View.VISIBLE, unreadTip(screen, 0))
        assertTrue(readAll(screen).isEnabled)
        tap(screen, 0)
        // Both the started activity and the hidden unread tip must appear; the tip goes INVISIBLE,
        // not GONE, so the row keeps its layout.
        waitFor("open") { shadowOf(screen).peekNextStartedActivityForResult() != null && unreadTip(screen, 0) == View.INVISIBLE }
        val open = shadowOf(screen).nextStartedActivityForResult
        assertEquals(DocumentActivity::class.java.name, open.intent.component!!.className)
        assertEquals(201, open.requestCode)
        assertEquals(doc.guid, open.intent.getBundleExtra(DocumentActivity.KEY_DOC_BUNDLE)!!.getString(FileRepository.GUID_KEY))
        // Only the tapped comment is marked read on the server; the share's notification stays
        // unread until read-all.
        assertTrue(comment.read)
        assertFalse(state.notifications.all { it.read })
        readAll(screen).performClick()
        waitFor("all read") { ShadowToast.getTextOfLatestToast() == "全部已读" }
        assertTrue(state.notifications.all { it.read })
        assertEquals(View.INVISIBLE, unreadTip(screen, 1))
        // With everything read, the read-all button is disabled.
        assertFalse(readAll(screen).isEnabled)
    }

    @Test
    fun aDeletedOrUnsharedFileGivesItsMessageAndOpensNothing() {
        val gone = state.addFile(bob, 0, "Gone", 0)
        state.share(bob, gone, ann)
        // One file is shared then deleted, the other shared then unshared; each keeps its
        // notification, and the later one is row 0.
        state.delete(bob, gone)
        val left = state.addFile(bob, 0, "Left", 0)
        state.share(bob, left, ann)
        state.unshare(left, ann)
        val screen = messages(2)
        tap(screen, 1)
        waitFor("deleted") { ShadowToast.getTextOfLatestToast() == "文档已被删除" }
        tap(screen, 0)
        waitFor("no access") { ShadowToast.getTextOfLatestToast() == "您无权限访问该文档" }
        // Neither tap starts any activity.
        assertNull(shadowOf(screen).nextStartedActivity)
    }

    @Test
    fun theEmptyViewShowsWithoutNotificationsAndGoesWhenOneArrives() {
        val screen = messages(0)
        assertEquals("暂无通知消息", (screen.findViewById(R.id.empty_title) as TextView).text.toString())
        assertFalse(readAll(screen).isEnabled)
        // A share made while the screen is open shows only after the lifecycle passes through
        // restart and resume.
        state.share(bob, state.addFile(bob, 0, "Shared", 0), ann)
        controller.pause().stop().restart().resume()
        waitFor("reload") { list(screen).adapter.count == 1 }
        // With a row loaded, the empty view goes GONE rather than INVISIBLE.
        assertEquals(View.GONE, empty(screen).visibility)
    }

    @Test
    fun aTapWithoutTheServerOnlyLogsTheFailure() {
        state.share(bob, state.addFile(bob, 0, "Shared", 0), ann)
        val screen = messages(1)
        // With the server stopped and zero retries and timeout, the tap's request fails at once
        // instead of retrying.
        server.stop()
        val client = HttpManager.getInstance().client
        client.setMaxRetriesAndTimeout(0, 0)
        try {
            tap(screen, 0)
            // The failure shows only as a log line with error code 0.
            waitFor("failure") { ShadowLog.getLogs().any { it.msg.startsWith("error code: 0 resp = ") } }
        } finally {
            client.setMaxRetriesAndTimeout(5, 1500) // the client's defaults
        }
        assertNull(shadowOf(screen).nextStartedActivity)
    }
}
