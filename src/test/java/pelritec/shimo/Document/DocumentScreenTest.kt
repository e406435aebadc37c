/*
 * Robolectric tests that drive DocumentActivity the way a user and the embedded page would. Each
 * test signs a user into the shared `state`, opens a file through DocumentActivity.createIntent,
 * and then works in two directions. Native clicks must produce JavaScript calls on docWeb, and
 * page messages fed through docHelper.handleMessage must change the native views. Only the last
 * evaluated script is visible, so every assertion on it follows its action directly. Work that
 * runs off the main thread is awaited with waitFor, and each click is followed by idle().
 */
package pelritec.shimo.Document

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.widget.EditText
import android.widget.PopupMenu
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
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import pelritec.shimo.Core.model.CommentManager
import pelritec.shimo.Home.NotSupportActivity
import pelritec.shimo.Home.FileRepository
import pelritec.shimo.Image.MediaActivity
import pelritec.shimo.Image.PreviewActivity
import pelritec.shimo.Share.CooperateActivity
import pelritec.shimo.Share.ShareModeDialog
import pelritec.shimo.StandInTestCase
import pelritec.shimo.shimowendang.R
import standin.State
import java.io.File
import java.net.URLEncoder

@RunWith(RobolectricTestRunner::class)
class DocumentScreenTest : StandInTestCase() {
    /**
     * Set only by signedIn. Tests that read it, such as the link test, must call openDoc or
     * signedIn first, or the lateinit read throws.
     */
    private lateinit var owner: State.User
    /**
     * Every call the activity sends to the page starts with this prefix, so expected scripts are
     * written as js + "call(...)".
     */
    private val js = DocumentActivity.JS_BRIDGE_PREFIX

    /**
     * Each call adds a new user to `state`, so a test calls this once and uses `owner` afterwards.
     */
    private fun signedIn(): State.User {
        owner = state.addUser("Ann", "ann@example.com", "secret1")
        signIn(owner)
        return owner
    }

    /** Opens [f] with the intent the home list builds for it. */
    private fun open(f: State.FileNode, canDelete: Int = 0): DocumentActivity {
        // Every open passes the same empty string and true. Only canDelete varies: the guest case
        // in the more-menu test passes 1.
        val intent = DocumentActivity.createIntent(RuntimeEnvironment.getApplication(), f.guid, f.id, f.name, canDelete, "", true, f.type)
        // setup() runs create, start and resume. idle() then drains the main looper so the first
        // URL load has been recorded before the test looks at the activity.
        return Robolectric.buildActivity(DocumentActivity::class.java, intent).setup().get().also { idle() }
    }

    /**
     * Besides opening a document, this also sets `owner` as a side effect.
     */
    private fun openDoc(): DocumentActivity = open(state.addFile(signedIn(), 0, "Plan", FileRepository.DOC_TYPE))

    /** What the page's _fetchQueue hands back: the URI-encoded queue as a JS string literal. */
    private fun DocumentActivity.page(vararg data: String) =
            docHelper!!.handleMessage("\"" + URLEncoder.encode("[" + data.joinToString(",") { "{\"data\":$it}" } + "]", "UTF-8") + "\"")

    /**
     * The WebView shadow keeps only the latest evaluateJavascript string, so an earlier call is
     * lost once another one is sent.
     */
    private val DocumentActivity.lastJs: String? get() = shadowOf(docWeb).lastEvaluatedJavascript

    /**
     * The cast is unchecked because of erasure. A wrong T only fails where the result is used as
     * the concrete type.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T : View> Activity.find(id: Int): T = findViewById(id) as T

    /**
     * idle() lets handlers that the click posts to the main looper run before the caller asserts.
     */
    private fun click(a: Activity, id: Int) { a.find<View>(id).performClick(); idle() }

    /**
     * Robolectric does not measure or lay out views by itself, and RecyclerView and ViewPager
     * create no children before a layout pass. Without this step childCount would be 0. Width is
     * exactly 1080 and height at most 1920, which is room for the short lists these tests build.
     */
    private fun layOut(v: View) {
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST))
        v.layout(0, 0, v.measuredWidth, v.measuredHeight)
    }

    @Test
    fun opensDocumentAndSheetWithCookiesAndUserAgent() {
        // The loaded URL depends on the type: a document loads base/m/doc/<guid> and a sheet loads
        // base/m/spreadsheet/<guid>, with base read from the shimo.base.url system property.
        val user = signedIn()
        val doc = open(state.addFile(user, 0, "Plan", FileRepository.DOC_TYPE))
        val sheet = open(state.addFile(user, 0, "Budget", FileRepository.SHEET_TYPE))
        val base = System.getProperty("shimo.base.url")
        assertEquals("$base/m/doc/${doc.fileGuid}", shadowOf(doc.docWeb).lastLoadedUrl)
        assertEquals("$base/m/spreadsheet/${sheet.fileGuid}", shadowOf(sheet.docWeb).lastLoadedUrl)
        // getCookie returns every cookie for the URL as one "name=value; ..." string, so contains
        // checks are enough. The string is also passed as the failure message.
        val cookies = CookieManager.getInstance().getCookie(base)
        assertTrue(cookies, cookies.contains("rememberMeToken=") && cookies.contains("userId=${user.id}"))
        // The user agent must be the fixed prefix followed by exactly 36 characters from hex
        // digits and dashes.
        assertTrue(doc.docWeb.settings.userAgentString.matches(Regex("shimo-android-app-[0-9a-f-]{36}")))
    }

    @Test
    fun formatStripSendsStylesAndFollowsPageStatus() {
        val doc = openDoc()
        // Each button sends one call, and the expected call is asserted right after its click.
        click(doc, R.id.keyboard_bold_button)
        assertEquals(js + "font('bold')", doc.lastJs)
        click(doc, R.id.keyboard_check_button)
        assertEquals(js + "list('check')", doc.lastJs)
        click(doc, R.id.keyboard_head1_button)
        assertEquals(js + "heading(3)", doc.lastJs)
        // The page's checkStatus message drives the strip. Heading 5 selects head2 and deselects
        // head1. italic true presses the italic button, and bold, which is absent from the status,
        // leaves bold unpressed. Heading buttons use isSelected, while style buttons use
        // isPressed.
        doc.page("{\"action\":\"checkStatus\",\"status\":{\"heading\":5,\"italic\":true}}")
        assertTrue(doc.find<View>(R.id.keyboard_head2_button).isSelected)
        assertFalse(doc.find<View>(R.id.keyboard_head1_button).isSelected)
        assertTrue(doc.find<View>(R.id.keyboard_italic_button).isPressed)
        assertFalse(doc.find<View>(R.id.keyboard_bold_button).isPressed)
    }

    @Test
    fun mentionListShowsUsersAndDocumentsAndSendsThePick() {
        val doc = openDoc()
        // The mention panel opens only after the page answers startMention() with a showMention
        // message.
        click(doc, R.id.keyboard_at_button)
        assertEquals(js + "startMention()", doc.lastJs)
        doc.page("{\"action\":\"showMention\",\"docResultList\":[{\"name\":\"Notes\",\"id\":4,\"guid\":\"g4\"}]," +
                "\"userResultList\":[{\"name\":\"Bob\",\"id\":7,\"avatar\":\"\"}]}")
        assertEquals(View.VISIBLE, doc.find<View>(R.id.keyboard_at_view).visibility)
        val list = doc.find<RecyclerView>(R.id.keyboard_at_recyclerView)
        layOut(list)
        val names = (0 until list.childCount).map { (list.getChildAt(it).findViewById<TextView>(R.id.at_name_textView)).text.toString() }
        // Users and documents share one list. The order is not asserted, so the names are compared
        // as a set.
        assertEquals(setOf("Bob", "Notes"), names.toSet())
        // The row is located by name because the test does not fix the row order.
        list.getChildAt(names.indexOf("Notes")).performClick()
        // The picked document goes back with its numeric id turned into the string "4". Afterwards
        // the panel becomes INVISIBLE, not GONE.
        assertEquals(js + "createMention({\"name\":\"Notes\", \"id\":\"4\", \"guid\":\"g4\"})", doc.lastJs)
        assertEquals(View.INVISIBLE, doc.find<View>(R.id.keyboard_at_view).visibility)
    }

    /**
     * Registered under MediaStore.AUTHORITY, so the gallery query reaches this class.
     */
    class MediaStoreStandIn : ContentProvider() {
        override fun onCreate() = true
        /**
         * The cursor takes the caller's projection but fills four values per row: path,
         * "image/png", 1 and 0. MatrixCursor.addRow needs one value per column, so the projection
         * must have four columns.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor =
                MatrixCursor(p).apply { images.forEach { addRow(arrayOf(it, "image/png", 1, 0)) } }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        /**
         * Static and shared across tests, which is why the gallery test clears it before adding
         * its file.
         */
        companion object { val images = ArrayList<String>() }
    }

    /**
     * Gallery path: the image button opens a dialog whose gallery entry starts MediaActivity for a
     * result. MediaActivity lists images from the provider, selects one, and opens
     * PreviewActivity. Confirming there finishes MediaActivity, and its result reaches the
     * document, which uploads the file and inserts a link.
     */
    @Test
    fun insertsAnImageFromTheGalleryThroughTheUploadHost() {
        // A real 4x3 PNG is written, so the image has valid bytes wherever it gets decoded, and
        // the upload can be compared byte for byte.
        val png = File.createTempFile("pic", ".png")
        val img = java.awt.image.BufferedImage(4, 3, java.awt.image.BufferedImage.TYPE_INT_RGB)
        javax.imageio.ImageIO.write(img, "png", png)
        MediaStoreStandIn.images.apply { clear(); add(png.path) }
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)
        // External storage is marked mounted before opening, alongside the provider registration.
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED)
        val doc = openDoc()
        // The permission is granted after the activity opens but before the image button is
        // clicked.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        click(doc, R.id.keyboard_image_button)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.doc_gallery).performClick()
        val pick = shadowOf(doc).nextStartedActivityForResult
        assertEquals(MediaActivity::class.java.name, pick.intent.component!!.className)

        val media = Robolectric.buildActivity(MediaActivity::class.java, pick.intent).setup().get()
        // MediaActivity fills imagePaths asynchronously, so the grid is empty until this wait
        // passes.
        waitFor("images listed") { media.imagePaths.isNotEmpty() }
        val grid = media.find<RecyclerView>(R.id.media_recycler_view)
        layOut(grid)
        grid.getChildAt(0).findViewById<View>(R.id.iv_image).performClick()
        click(media, R.id.preview_button)
        val preview = shadowOf(media).nextStartedActivityForResult
        val previewScreen = Robolectric.buildActivity(PreviewActivity::class.java, preview.intent).setup().get()
        (previewScreen.supportActionBar!!.customView.findViewById<View>(R.id.tool_right_button)).performClick()
        // The preview returns only a result code, and that code is what makes MediaActivity
        // finish.
        shadowOf(media).receiveResult(preview.intent, shadowOf(previewScreen).resultCode, null)
        assertTrue(media.isFinishing)
        // MediaActivity's result code and intent are handed to the document, which starts the
        // upload.
        shadowOf(doc).receiveResult(pick.intent, shadowOf(media).resultCode, shadowOf(media).resultIntent)

        waitFor("link inserted") { doc.lastJs?.contains("insertImageLink") == true }
        // single() also asserts that exactly one upload reached `state`.
        val key = state.uploads.keys.single()
        assertTrue(png.readBytes().contentEquals(state.uploads[key]))
        // The inserted link must contain the part of the upload key after its first '/'.
        assertTrue(doc.lastJs, doc.lastJs!!.contains(key.substringAfter('/')))

        // the camera: the capture file goes up the same way
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        // The same button and dialog are used again, this time through the take-picture entry.
        click(doc, R.id.keyboard_image_button)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.doc_take_image).performClick()
        val shot = shadowOf(doc).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.action)
        // The output file is the one the activity named in EXTRA_OUTPUT. Nothing writes it, so the
        // test creates its parent directories and its content.
        val photo = File(shot.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.path!!)
        photo.parentFile.mkdirs()
        // The content is 700 × 1024 = 716800 bytes of a byte pattern. It is compared exactly after
        // upload, so the file must go up unchanged.
        photo.writeBytes(ByteArray(700 * 1024) { (it * 31).toByte() })
        // The result carries no data intent, so the activity must read back the file it named
        // itself.
        shadowOf(doc).receiveResult(shot.intent, Activity.RESULT_OK, null)
        waitFor("photo uploaded") { state.uploads.size == 2 }
        // The photo's upload is the one key that differs from the gallery upload's key.
        val photoKey = state.uploads.keys.single { it != key }
        assertTrue(photo.readBytes().contentEquals(state.uploads[photoKey]))
        waitFor("photo link inserted") { doc.lastJs!!.contains(photoKey.substringAfter('/')) }
    }

    @Test
    fun inlineImagePreviewDeletesTheImage() {
        val doc = openDoc()
        // currentIndex 1 selects the second image, so deleting in the preview removes guid "gb",
        // not "ga".
        doc.page("{\"action\":\"openImage\",\"currentIndex\":1,\"imgs\":[\"http://x/a.png\",\"http://x/b.png\"],\"guids\":[\"ga\",\"gb\"]}")
        val started = shadowOf(doc).nextStartedActivityForResult
        val preview = Robolectric.buildActivity(PreviewActivity::class.java, started.intent).setup().get()
        click(preview, R.id.delete_image_button)
        // The preview's result intent identifies the deleted image to the document.
        shadowOf(doc).receiveResult(started.intent, shadowOf(preview).resultCode, shadowOf(preview).resultIntent)
        assertEquals(js + "removeImageByGuid(\"gb\")", doc.lastJs)
    }

    /**
     * One comment as the page sends it. Only the two guids and the content vary. The content is
     * inserted without escaping, so it must contain no quote or backslash.
     */
    private fun comment(guid: String, sel: String, content: String) =
            "{\"avatar\":\"\",\"name\":\"Bob\",\"comment_guid\":\"$guid\",\"selection_guid\":\"$sel\",\"selection_title\":\"Intro\"," +
                    "\"content\":\"$content\",\"created_at\":\"2026-12-01T10:00:00.000+0800\",\"online\":true,\"user_id\":2,\"is_current\":false,\"type\":\"\",\"sending\":false}"

    @Test
    fun newCommentOnSelectionThenBrowseAndReply() {
        val doc = openDoc()
        val file = state.file(doc.fileGuid)
        // Flow: the native button sends newComment(). The page answers with the selection guid and
        // title, which opens the comment frame. Sending posts the comment to `state` and then
        // tells the page finishComment().
        click(doc, R.id.keyboard_comment_button)
        assertEquals(js + "newComment()", doc.lastJs)
        doc.page("{\"action\":\"newComment\",\"data\":{\"title\":\"Intro\",\"guid\":\"s1\"}}")
        assertEquals(View.VISIBLE, doc.find<View>(R.id.keyboard_comment_frame_layout).visibility)
        doc.find<EditText>(R.id.write_comment_editText).setText("Looks good")
        click(doc, R.id.send_comment_button)
        // Posting is asynchronous, and finishComment() is the last step, so it marks completion.
        waitFor("comment posted") { doc.lastJs == js + "finishComment()" }
        assertEquals(listOf("s1" to "Looks good"), state.comments.map { it.selectionGuid to it.content })
        // The stored comment carries the file's numeric id even though the activity was opened by
        // guid.
        assertEquals(file!!.id, state.comments[0].fileId)

        // There are two selection groups and "s1" is current. The pager therefore moves to index
        // 1, the label reads "2/2" (1-based position over the count), and the page is told to
        // highlight "s1".
        doc.page("{\"action\":\"comments\",\"guids\":[\"s0\",\"s1\"],\"current\":\"s1\",\"comments\":[[${comment("c0", "s0", "old")}],[${comment("c1", "s1", "Looks good")}]]}")
        assertEquals(View.VISIBLE, doc.commentPager.visibility)
        assertEquals("2/2", doc.pageTextView.text.toString())
        assertEquals(1, doc.commentPager.currentItem)
        assertEquals(js + "activateComment(\"s1\")", doc.lastJs)

        layOut(doc.commentPager)
        // ViewPager children need not follow page order, so the card is found by its content text.
        val card = (0 until doc.commentPager.childCount).map { doc.commentPager.getChildAt(it) }
                .first { it.findViewById<TextView>(R.id.comment_content_textView)?.text == "Looks good" } as ViewGroup
        val list = card.findViewById<RecyclerView>(R.id.comment_content_recyclerView)
        layOut(list)
        // A reply from this card goes to the same selection, "s1".
        list.findViewById<View>(R.id.create_comment_button).performClick()
        doc.find<EditText>(R.id.write_comment_editText).setText("Agreed")
        click(doc, R.id.send_comment_button)
        waitFor("reply posted") { state.comments.size == 2 }
        // Group index 1 in CommentManager then holds the original comment followed by the reply.
        waitFor("reply shown") { CommentManager.getInstance().getComments(1).map { it.content } == listOf("Looks good", "Agreed") }
        assertEquals("s1", state.comments[1].selectionGuid)
        // After a successful send the input is cleared.
        assertEquals("", doc.find<EditText>(R.id.write_comment_editText).text.toString())
    }

    @Test
    fun sheetCellStripShowsValueAndWritesItBack() {
        val doc = open(state.addFile(signedIn(), 0, "Budget", FileRepository.SHEET_TYPE))
        // Builds a selectCell message. Only the value, row and column vary, and stringifyPosition
        // is not asserted.
        val cell = { v: String, r: Int, c: Int -> "{\"action\":\"selectCell\",\"cellValue\":\"$v\",\"stringifyPosition\":\"B$r\",\"row\":$r,\"col\":$c,\"dbClick\":false}" }
        // A selection with an empty value at row 0, column 0 leaves the input strip GONE.
        doc.page(cell("", 0, 0))
        assertEquals(View.GONE, doc.find<View>(R.id.keyboard_sheet_input_layout).visibility)
        doc.page(cell("42", 2, 1))
        val input = doc.find<EditText>(R.id.sheet_input_edit_text)
        assertEquals(View.VISIBLE, doc.find<View>(R.id.keyboard_sheet_input_layout).visibility)
        assertEquals("42", input.text.toString())
        input.setText("43")
        // IME_ACTION_DONE writes the edited text back as setCellValue(row, col, "text") with a
        // trailing semicolon, which for row 2, column 1 gives setCellValue(2,1,"43").
        input.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE)
        assertEquals(js + "setCellValue(2,1,\"43\");", doc.lastJs)
    }

    @Test
    fun saveStatusShowsAndAjaxGetsTheStandInAnswer() {
        val doc = openDoc()
        doc.page("{\"action\":\"updateSaveStatus\",\"message\":\"已保存\"}")
        assertEquals("已保存", doc.find<TextView>(R.id.doc_status_text_view).text.toString())
        // The Kotlin literal holds \" inside the JSON, which decodes to a plain quote, so the
        // label shows the message with its quotes.
        doc.page("{\"action\":\"updateSaveStatus\",\"message\":\"\\\"Plan\\\" 已保存\"}")
        assertEquals("\"Plan\" 已保存", doc.find<TextView>(R.id.doc_status_text_view).text.toString())
        // An ajax message is answered with ajaxResponse(guid, body, error). A known call returns
        // its body as an escaped JS string and an empty error.
        doc.page("{\"action\":\"ajax\",\"data\":{\"guid\":\"q1\",\"type\":\"get\",\"url\":\"/api/share/${doc.fileGuid}?type='count'\"}}")
        waitFor("ajax answer") { doc.lastJs?.contains("ajaxResponse") == true }
        assertEquals(js + "ajaxResponse(\"q1\",\"{\\\"count\\\":0}\",\"\")", doc.lastJs)
        doc.page("{\"action\":\"ajax\",\"data\":{\"guid\":\"q2\",\"type\":\"get\",\"url\":\"/api/no_such_call\"}}")
        waitFor("ajax failure") { doc.lastJs?.contains("ajaxResponse(\"q2\"") == true }
        // An unknown call gives an empty body and a non-empty error, so the script must not end
        // with an empty third argument.
        assertTrue(doc.lastJs, doc.lastJs!!.startsWith(js + "ajaxResponse(\"q2\",\"\",\"") && !doc.lastJs!!.endsWith(",\"\")"))
    }

    @Test
    fun internalLinksOpenByTypeAndOtherLinksOpenExternally() {
        val doc = openDoc()
        // These files belong to `owner`, which openDoc set, so the links resolve for the signed-in
        // user.
        val other = state.addFile(owner, 0, "Other", FileRepository.DOC_TYPE)
        val folder = state.addFile(owner, 0, "Box", FileRepository.FOLDER_TYPE)
        val sheet = state.addFile(owner, 0, "Budget", FileRepository.SHEET_TYPE)
        // Link lookup is asynchronous. Each call takes the next started activity off the queue, so
        // every lookup sees only its own intent.
        fun follow(f: State.FileNode): Intent {
            doc.page("{\"action\":\"openLink\",\"url\":\"https://docspace.example/docs/${f.guid}\"}")
            var next: Intent? = null
            waitFor("link of ${f.name}") { next = shadowOf(doc).nextStartedActivity; next != null }
            return next!!
        }
        val opened = follow(other)
        assertEquals(DocumentActivity::class.java.name, opened.component!!.className)
        assertEquals(other.guid, opened.getBundleExtra(DocumentActivity.KEY_DOC_BUNDLE)!!.getString(FileRepository.GUID_KEY))
        // A folder link starts FolderActivity, which is checked by class name. A sheet link goes
        // to NotSupportActivity.
        assertEquals("pelritec.shimo.Home.FolderActivity", follow(folder).component!!.className)
        assertEquals(NotSupportActivity::class.java.name, follow(sheet).component!!.className)

        doc.page("{\"action\":\"openLink\",\"url\":\"example.org/page\"}")
        val web = shadowOf(doc).nextStartedActivity
        assertEquals(ExternalWebActivity::class.java.name, web.component!!.className)
        val page = Robolectric.buildActivity(ExternalWebActivity::class.java, web).setup().get()
        assertEquals("http://example.org/page", shadowOf(page.find<android.webkit.WebView>(R.id.external_web_view)).lastLoadedUrl)
    }

    @Test
    fun linkToDocumentWithoutAccessShowsTheMessage() {
        val doc = openDoc()
        val stranger = state.addUser("Eve", "eve@example.com", "secret2")
        // The file belongs to another user and is not shared, so the lookup is refused with a
        // toast and nothing is started.
        val hidden = state.addFile(stranger, 0, "Private", FileRepository.DOC_TYPE)
        doc.page("{\"action\":\"openLink\",\"url\":\"https://docspace.example/docs/${hidden.guid}\"}")
        waitFor("refusal") { ShadowToast.getTextOfLatestToast() == "没有访问权限" }
        assertEquals(null, shadowOf(doc).nextStartedActivity)
    }

    @Test
    fun shareButtonShowsCollaboratorsModeDialogAndList() {
        val file = state.addFile(signedIn(), 0, "Plan", FileRepository.DOC_TYPE)
        state.share(owner, file, state.addUser("Bob", "bob@example.com", "secret3"))
        val doc = open(file)
        // Both storage permissions are granted before the share button is used.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The panel appears asynchronously, so every opening waits for share_item to become
        // visible.
        fun openPanel() {
            click(doc, R.id.web_share)
            waitFor("share panel") { doc.find<View>(R.id.share_item).visibility == View.VISIBLE }
        }
        openPanel()
        // The expected count is read from `state` after the share, so the label must match its
        // collaborator list exactly.
        val count = state.file(doc.fileGuid)!!.collaborators.size
        assertEquals("(${count}位成员正在参与协作)", doc.find<TextView>(R.id.share_selected_item_info).text.toString())
        click(doc, R.id.item_1)
        assertTrue(ShadowDialog.getLatestDialog() is ShareModeDialog)
        ShadowDialog.getLatestDialog().dismiss()
        // The panel is opened again after the mode dialog is dismissed, so item_2 is tapped on a
        // visible panel.
        openPanel()
        click(doc, R.id.item_2)
        assertEquals(CooperateActivity::class.java.name, shadowOf(doc).nextStartedActivity.component!!.className)
    }

    private fun moreMenu(doc: DocumentActivity): PopupMenu {
        click(doc, R.id.web_more)
        // The menu is taken from the shadow's record of the latest PopupMenu, because Robolectric
        // draws no popup.
        return ShadowPopupMenu.getLatestPopupMenu()
    }

    private fun pick(menu: PopupMenu, id: Int) {
        // The item listener is invoked directly because there is no popup view to click.
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(id))
        idle()
    }

    @Test
    fun moreMenuDeletesOpensHistoryAndQuitsShare() {
        val doc = openDoc()
        val menu = moreMenu(doc)
        // For the owner opened with canDelete 0, the menu holds exactly delete and history, in
        // that order.
        assertEquals(listOf(R.id.doc_delete, R.id.doc_history), (0 until menu.menu.size()).map { menu.menu.getItem(it).itemId })
        pick(menu, R.id.doc_history)
        val history = shadowOf(doc).nextStartedActivity
        // History opens ExternalWebActivity on base/history/<guid>.
        assertEquals(System.getProperty("shimo.base.url") + "/history/" + doc.fileGuid, history.getStringExtra(ExternalWebActivity.PARAM_WEB_LINK))
        pick(menu, R.id.doc_delete)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.alert_decide_button).performClick()
        waitFor("deleted") { doc.isFinishing }
        // Deleting finishes with RESULT_DELETE and the guid as an extra, which is the result
        // FolderActivity reacts to. The file is also marked deleted in `state`.
        assertEquals(DocumentActivity.RESULT_DELETE, shadowOf(doc).resultCode)
        assertEquals(doc.fileGuid, shadowOf(doc).resultIntent.getStringExtra(FileRepository.GUID_KEY))
        assertTrue(state.file(doc.fileGuid)!!.deleted)

        val bob = state.addUser("Bob", "bob@example.com", "secret3")
        val shared = state.addFile(owner, 0, "Shared", FileRepository.DOC_TYPE)
        state.share(owner, shared, bob)
        signIn(bob)
        // Opened as a collaborator with canDelete 1, the menu offers quit. Confirming removes the
        // user's access to the file.
        val guest = open(shared, canDelete = 1)
        pick(moreMenu(guest), R.id.doc_quit)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.alert_decide_button).performClick()
        waitFor("quit") { guest.isFinishing }
        assertFalse(state.canSee(bob, shared))
    }

    @Test
    fun uploadAndCommentFailuresTellTheUser() {
        val doc = openDoc()
        // With the remember tokens cleared, requests made after opening fail.
        state.rememberTokens.clear()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        click(doc, R.id.keyboard_image_button)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.doc_gallery).performClick()
        val pick = shadowOf(doc).nextStartedActivityForResult
        // A gallery result whose "data" extra names a missing file must end in the upload-failure
        // toast.
        shadowOf(doc).receiveResult(pick.intent, Activity.RESULT_OK, Intent().putExtra("data", "/nowhere.png"))
        waitFor("upload refused") { ShadowToast.getTextOfLatestToast() == "上传失败" }
        doc.page("{\"action\":\"newComment\",\"data\":{\"title\":\"Intro\",\"guid\":\"s1\"}}")
        doc.find<EditText>(R.id.write_comment_editText).setText("Looks good")
        click(doc, R.id.send_comment_button)
        waitFor("comment refused") { ShadowToast.getTextOfLatestToast() == "创建评论失败，请稍后再试" }
        // After a failed send the send button stays visible and `state` records no comment.
        assertEquals(View.VISIBLE, doc.find<View>(R.id.send_comment_button).visibility)
        assertTrue(state.comments.isEmpty())
    }
}
