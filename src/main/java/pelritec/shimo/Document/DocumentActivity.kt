/*
 * Shows one document or spreadsheet in a WebView, loading the base URL plus a type-specific path
 * plus the file guid, and serves as the native toolbar, comment, mention, image and sharing layer
 * around that page. The activity sends commands into the page as JavaScript strings that begin
 * with JS_BRIDGE_PREFIX. The page reports back through listener callbacks such as selectCell,
 * showComments, updateFormatStatus and openNewComment, which reach the activity through the bridge
 * handler it creates around itself. onCreate must run first, because it reads the launch bundle
 * into the not-null fields and calls setContentView before any lazy view is touched. After that,
 * onStart wires the document-only panels once. A global layout listener, added in onStart and
 * removed in onStop, watches for the soft keyboard and switches the toolbars between keyboard and
 * normal modes.
 */
package pelritec.shimo.Document

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.provider.MediaStore
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.EditorInfo
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.PopupMenu
import android.widget.RelativeLayout
import android.widget.TextView
import pelritec.shimo.Core.view.ConfirmDialog
import pelritec.shimo.Core.view.DialogCallback
import pelritec.shimo.Core.view.DocImagePickerDialog
import pelritec.shimo.Core.view.MessageDialog
import pelritec.shimo.Core.view.Hud
import pelritec.shimo.Core.api.CommentApi
import pelritec.shimo.Core.api.FileApi
import pelritec.shimo.Core.api.ShareApi
import pelritec.shimo.Core.api.ImageUploader
import pelritec.shimo.Core.api.UploadFinishListener
import pelritec.shimo.Core.hash.setBottomMargin
import pelritec.shimo.Core.hash.setHeight
import pelritec.shimo.Core.hash.Logger
import pelritec.shimo.Core.hash.ScreenshotUtils
import pelritec.shimo.Core.hash.StoragePaths
import pelritec.shimo.Core.hash.dpToPx
import pelritec.shimo.Core.hash.getDeviceUuid
import pelritec.shimo.Core.hash.getScreenWidthDp
import pelritec.shimo.Core.hash.getScreenWidthPx
import pelritec.shimo.Core.hash.hideKeyboard
import pelritec.shimo.Core.hash.setRoundedBackground
import pelritec.shimo.Core.hash.showKeyboard
import pelritec.shimo.Core.hash.showToast
import pelritec.shimo.Core.model.CommentManager
import pelritec.shimo.Core.share.QqShare
import pelritec.shimo.Core.share.ShareCallback
import pelritec.shimo.Core.share.WeChatShare
import pelritec.shimo.Core.share.WeiboShare
import pelritec.shimo.Core.socket.HttpManager
import pelritec.shimo.Core.socket.UrlConfig
import pelritec.shimo.Document.adapter.AtAdapter
import pelritec.shimo.Document.adapter.AtItemClickListener
import pelritec.shimo.Document.adapter.CommentPagerAdapter
import pelritec.shimo.Home.FileOperation
import pelritec.shimo.Home.FileRepository
import pelritec.shimo.Home.FolderActivity
import pelritec.shimo.Home.NotSupportActivity
import pelritec.shimo.Image.MediaActivity
import pelritec.shimo.Image.PreviewActivity
import pelritec.shimo.Share.CooperateActivity
import pelritec.shimo.Share.ShareExportActivity
import pelritec.shimo.Share.ShareModeDialog
import pelritec.shimo.model.FileEntry
import pelritec.shimo.model.MentionUser
import pelritec.shimo.shimowendang.BaseAppCompatActivity
import pelritec.shimo.shimowendang.R
import com.loopj.android.http.RequestParams
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.util.ArrayList
import java.util.HashMap
import kotlin.properties.Delegates

/**
 * Each implemented interface has one job. The global layout callback detects the keyboard,
 * DialogCallback receives the image picker choice (positive opens the gallery, negative the
 * camera), UploadFinishListener receives uploaded image links, ShareCallback carries the share
 * targets, BridgeListener carries the page callbacks, and AtItemClickListener handles taps on
 * mention suggestions.
 */
class DocumentActivity : BaseAppCompatActivity(), ViewTreeObserver.OnGlobalLayoutListener, DialogCallback, UploadFinishListener,
        ShareCallback, BridgeListener, AtItemClickListener {

    /**
     * The request codes are matched in onActivityResult and the permission codes in
     * onRequestPermissionsResult. RESULT_DELETE is the result code handed to the caller after a
     * successful delete or quit.
     */
    companion object {
        const val KEY_DOC_BUNDLE = "doc.bundle"

        const val KEY_FILE_FROM_FOLDER = "file.from.folder"
        const val KEY_FILE_CAN_DELETE = "file.can.delete"
        const val KEY_IS_SHARE_FOLDER = "is_share_folder" //是否为共享文件
        const val REQUEST_CAMERA = 12
        const val REQUEST_GALLERY = 11
        const val PERMISSION_CAMERA = 200
        const val PERMISSION_GALLERY = 201
        const val PERMISSION_STORAGE = 202
        const val REQUEST_PREVIEW = 203
        const val RESULT_DELETE = 300
        const val ANIMATION_DURATION: Long = 500L
        /**
         * Every script sent to the page is this prefix followed by a call. For example,
         * "heading(2)" becomes window.cow.iosToolbarActions.heading(2).
         */
        const val JS_BRIDGE_PREFIX = "window.cow.iosToolbarActions."
        /**
         * Packs every argument into a nested Bundle stored under KEY_DOC_BUNDLE, and onCreate
         * unpacks it. canDelete becomes shareOrQuit, which picks the menu in showMoreMenu.
         * isShareFolder becomes noPermission. onCreate requires guid, title and preview to be
         * non-null, and gives up otherwise.
         */
        fun createIntent(ctx: Context, guid: String, id: Int, title: String, canDelete: Int,
                         preview: String, fromFolder: Boolean = false, type: Int, isShareFolder: Boolean = false): Intent {
            val intent = Intent(ctx, DocumentActivity::class.java)
            val bundle = Bundle()
            bundle.putString(FileRepository.GUID_KEY, guid)
            bundle.putInt(FileRepository.FILE_ID_KEY, id)
            bundle.putString(FileRepository.NAME_KEY, title)
            bundle.putString(FileRepository.PREVIEW_KEY, preview)
            bundle.putBoolean(KEY_FILE_FROM_FOLDER, fromFolder)
            bundle.putInt(KEY_FILE_CAN_DELETE, canDelete)
            bundle.putInt(FileRepository.TYPE_KEY, type)
            bundle.putBoolean(KEY_IS_SHARE_FOLDER, isShareFolder)
            intent.putExtra(KEY_DOC_BUNDLE, bundle)
            return intent
        }
    }

    /**
     * Assigned the first time docWeb is read, and set back to null in onDestroy.
     */
    var docHelper: JsonBridgeHandle? = null

    /**
     * These not-null delegates are filled only in onCreate. Reading one before that, or after
     * onCreate returned early on a bad bundle, throws IllegalStateException.
     */
    var fileGuid: String by Delegates.notNull()
    var content: String by Delegates.notNull()
    var fileId: Int by Delegates.notNull()
    /**
     * Holds a FileOperation type code. showMoreMenu shows the delete menu for CanDelete, the quit
     * menu for CanQuit, and no menu for any other value.
     */
    var shareOrQuit: Int by Delegates.notNull()
    var fileName: String by Delegates.notNull()
    var type: Int by Delegates.notNull()
    var updateTime: String by Delegates.notNull()

    /* share api */
    private var qqShareHelper: QqShare? = null
    private var weiboShareHelper: WeiboShare? = null
    /**
     * Built once and reused by loadShareCount, which replaces its successCallback on every call.
     */
    private val shareRequest: ShareApi by lazy { ShareApi(this) }

    /**
     * The single progress overlay used by the image export flow. Both the success and the failure
     * paths dismiss it.
     */
    private val loadingDialog: Hud by lazy { Hud(this) }

    /* 菜单分享按钮下面的view*/
    private val shareView: View by lazy {
        // The click handlers are installed the first time this lazy value is read, which happens
        // in setupTopBar. Both items act only while shareOpen is true, so taps during the exit
        // animation do nothing.
        val view = findViewById(R.id.share_item)
        view.findViewById<View>(R.id.item_1).setOnClickListener {
            if (shareOpen) {
                // Mode and link fall back to empty strings if the external-link request has not
                // filled them yet.
                ShareModeDialog(this@DocumentActivity, fileGuid, "$fileId", shareMode ?: "", shareLink ?: "").showDialog()
                hideShareAnimated()
            }
        }
        view.findViewById<View>(R.id.item_2).setOnClickListener {
            if (shareOpen) {
                val intent = CooperateActivity.createIntent(this@DocumentActivity, fileGuid, "$fileId")
                startActivity(intent)
                hideShareAnimated()
            }
        }
        view
    }
    // 文档协作人数
    private val shareCountView: TextView by lazy { shareView.findViewById<TextView>(R.id.share_selected_item_info) }

    //遮罩层
    private val rootView: RelativeLayout by lazy { findViewById(R.id.rl_root_view) as RelativeLayout }
    /**
     * Tapping the mask behind the share panel closes the panel, but only while it is open.
     */
    private val maskView: View by lazy { val view = findViewById(R.id.v_mask)
        view.setOnClickListener { if (shareOpen) hideShareAnimated() }
        view
    }
    /**
     * Starts at 1 and is replaced by the count from the share-count request. If that reply fails
     * to parse, the previous value stays.
     */
    private var collaboratorCount = 1
    private var shareOpen = false
    /**
     * Filled from the KEY_IS_SHARE_FOLDER extra. When true, confirmDeleteOrQuit shows a message
     * instead of sending a request.
     */
    private var noPermission = false
    private var shareMode: String? = null
    private var shareLink: String? = null
    //跳转第三方
    private var cameraImageUri: Uri? = null
    private var fileFromFolder = false

    /**
     * The first read must come after setContentView, which onCreate does before loadUrl. That
     * first read applies configureWebView, installs a JsBridgeWebViewClient around a new
     * JsonBridgeHandle for this activity, and stores the handle in docHelper.
     */
    val docWeb: DocWeb by lazy {
        val web = findViewById(R.id.document_webView) as DocWeb
        configureWebView(web)
        val helper = JsonBridgeHandle(this)
        web.webViewClient = JsBridgeWebViewClient(helper)
        docHelper = helper
        web
    }
    private val toolbar: View by lazy { findViewById(R.id.doc_web_tool_bar) }
    private val statusTextView: TextView by lazy { toolbar.findViewById<TextView>(R.id.doc_status_text_view)}
    private val keyboardToolView: View by lazy { findViewById(R.id.keyboard_tool_layout) }
    private val keyboardHeadView: View by lazy { findViewById(R.id.keyboard_heading_frame_layout) }
    private val headBig: ImageButton by lazy { keyboardHeadView.findViewById<ImageButton>(R.id.keyboard_head1_button) }
    private val headNormal: ImageButton by lazy { keyboardHeadView.findViewById<ImageButton>(R.id.keyboard_head2_button) }
    private val headSmall: ImageButton by lazy { keyboardHeadView.findViewById<ImageButton>(R.id.keyboard_head3_button) }
    private val keyboardStyleView: View by lazy { findViewById(R.id.keyboard_tool_frame_layout) }
    /**
     * Each style button gets its own StyleButtonClickListener the first time it is read. onStart
     * reads all six when it builds styleButtons.
     */
    private val boldButton: ImageButton by lazy { keyboardStyleView.findViewById<ImageButton>(R.id.keyboard_bold_button).also { it.setOnClickListener(StyleButtonClickListener()) } }
    private val italicButton: ImageButton by lazy { keyboardStyleView.findViewById<ImageButton>(R.id.keyboard_italic_button).also { it.setOnClickListener(StyleButtonClickListener()) } }
    private val underlineButton: ImageButton by lazy { keyboardStyleView.findViewById<ImageButton>(R.id.keyboard_underline_button).also { it.setOnClickListener(StyleButtonClickListener()) } }
    private val bulletButton: ImageButton by lazy { keyboardStyleView.findViewById<ImageButton>(R.id.keyboard_bullet_button).also { it.setOnClickListener(StyleButtonClickListener()) }}
    private val listButton: ImageButton by lazy { keyboardStyleView.findViewById<ImageButton>(R.id.keyboard_list_button).also { it.setOnClickListener(StyleButtonClickListener()) }}
    private val checkButton: ImageButton by lazy { keyboardStyleView.findViewById<ImageButton>(R.id.keyboard_check_button).also { it.setOnClickListener(StyleButtonClickListener()) }}

    private val rootRelativeLayout: RelativeLayout by lazy { findViewById(R.id.document_activity_container) as RelativeLayout }
    private val keyboardActionView: View by lazy { keyboardToolView.findViewById<View>(R.id.keyboard_action_buttons_view) }
    private val keyboardActionHeadBtn: ImageButton by lazy { keyboardActionView.findViewById<ImageButton>(R.id.keyboard_heading_button) }
    private val styleSelectView: View by lazy { keyboardActionView.findViewById<View>(R.id.style_selected_view) }
    private val headSelectView: View by lazy { keyboardActionView.findViewById<View>(R.id.heading_selected_view) }
    /**
     * Both dismiss buttons, the comment pager and the hide-pager button share
     * CommentButtonClickListener, which branches on the clicked view's id.
     */
    private val dismissWriteCommentButton: Button by lazy {
        rootRelativeLayout.findViewById<Button>(R.id.dismiss_write_comment_view_button).also { it.setOnClickListener(CommentButtonClickListener()) }
    }
    private val dismissCommentCardButton: Button by lazy {
        rootRelativeLayout.findViewById<Button>(R.id.dismiss_comment_card_button).also { it.setOnClickListener(CommentButtonClickListener())}
    }
    private val atView: View by lazy { keyboardToolView.findViewById<View>(R.id.keyboard_at_view) }
    private val atHintView: TextView by lazy { keyboardToolView.findViewById<TextView>(R.id.at_hint_textView) }

    private val atAdapter: AtAdapter by lazy {
        AtAdapter(layoutInflater).also { it.itemClickListener = this }
    }
    private val writeCommentLayout: View by lazy {
        rootRelativeLayout.findViewById<View>(R.id.keyboard_comment_frame_layout)
    }
    private val writeCommentEditText: EditText by lazy {
        writeCommentLayout.findViewById<EditText>(R.id.write_comment_editText)
    }
    private val sendCommentButton: Button by lazy {
        writeCommentLayout.findViewById<Button>(R.id.send_comment_button)
    }
    // 选中单元格时是否弹出键盘
    var showCellKeyboard = true
    /**
     * Set to true by showComments and back to false by hideCommentPanel. createComment uses it to
     * choose between a reply to the current card and a new comment, and onGlobalLayout uses it to
     * keep the toolbar hidden while cards are shown.
     */
    private var commentModeActive = false //是否是回复编辑器开启
    /**
     * Set to true by openNewComment and back to false by clearCommentInput.
     */
    private var newCommentMode = false //是否手动创建新评论
    /**
     * The keyboard state seen by the previous onGlobalLayout pass. Comparing against it makes each
     * open or close branch run once per change instead of on every layout pass.
     */
    private var keyboardOpen = false
    // 第一次选中单元格的回调不显示输入框
    private var selectionReady: String?= null
    //保存选中的坐标
    private var selectedRow = -1
    private var selectedCol = -1

    /**
     * Stored by openNewComment and read by createComment when not in reply mode. A new comment is
     * sent only when both values are present.
     */
    private var pendingCommentGuid: String? = null
    private var pendingCommentTitle: String? = null
    /* bold italic underline bullet-list list-number check-list*/
    private var styleButtons: Array<ImageButton>? = null

    /**
     * Every page change goes through ViewPagerPageListener, which tells the page which comment is
     * active.
     */
    val commentPager: CommentPager by lazy {
        rootRelativeLayout.findViewById<CommentPager>(R.id.comment_card_pager).also { it.setOnClickListener(CommentButtonClickListener()) }
    }
    val pageTextView: TextView by lazy { rootRelativeLayout.findViewById<TextView>(R.id.comment_page_textView) }
    private val hiddenCommentPagerButton: Button by lazy {
        rootRelativeLayout.findViewById<Button>(R.id.hidden_comment_card_pager_button).also { it.setOnClickListener(CommentButtonClickListener()) }
    }
    private val commentAdapter: CommentPagerAdapter by lazy { CommentPagerAdapter(layoutInflater, this) }
    private val cancelCommentPagerView: View by lazy {
        rootRelativeLayout.findViewById<View>(R.id.cancel_comment_pager_event_view)
    }

    /**
     * The frame is visible exactly while sheetInputEdit has focus, which the focus listener below
     * enforces.
     */
    private val sheetInputLayout: FrameLayout by lazy {
        rootRelativeLayout.findViewById<FrameLayout>(R.id.keyboard_sheet_input_layout)
    }
    private val sheetInputEdit: EditText by lazy {
        sheetInputLayout.findViewById<EditText>(R.id.sheet_input_edit_text).apply {
            // IME_ACTION_DONE always sends the text, while IME_ACTION_NEXT sends it only when a
            // cell is selected. Returning true consumes the action.
            setOnEditorActionListener { view, actionId, _ ->
                Logger.error("editor action", actionId.toString() + ", " + selectedCol + ", " + selectedRow)
                if (actionId == EditorInfo.IME_ACTION_DONE || (actionId == EditorInfo.IME_ACTION_NEXT && selectedRow != -1 && selectedCol != -1)) {
                    Logger.error("send sheet", view.text.toString())
                    // 单元格内容作为 JS 字符串字面量传入
                    docWeb.evaluateJavascript(JS_BRIDGE_PREFIX + "setCellValue($selectedRow,$selectedCol,${JSONObject.quote(view.text.toString())});", null)
                    true
                } else {
                    false
                }
            }
            // Losing focus hides the input frame, and gaining focus shows it again.
            onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
                sheetInputLayout.visibility = if (hasFocus) View.VISIBLE else View.GONE
            }
        }
    }

    private var docTitle = "无标题"

    /**
     * Only the first grant result is checked, so each request code carries its own permission set.
     * A storage grant re-runs requestStoragePermission, which now gets past the permission check
     * and opens the share panel.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == PERMISSION_CAMERA) {
            if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
                openCamera()
            } else {
                showToast(this@DocumentActivity, "无权限使用相机，请打开访问相机权限")
            }
        } else if (requestCode == PERMISSION_GALLERY) {
            if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
                openGallery()
            } else {
                showToast(this@DocumentActivity, "无权限使用相册，请打开访问相册权限")
            }
        } else if (requestCode == PERMISSION_STORAGE) {
            if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
                requestStoragePermission()
            } else {
                showToast(this@DocumentActivity, "无权限使用，请打开读写存储权限")
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * Runs on every onStart, so the count refreshes each time the activity comes back. Parse
     * errors are printed and the old count is kept.
     */
    private fun loadShareCount() {
        shareRequest.successCallback = { response ->
            try {
                collaboratorCount = JSONObject(response).getJSONObject("data").getInt("count")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        shareRequest.getShareCount(fileGuid)
    }

    //share to external
    private fun requestStoragePermission() {
        // Nothing happens while the share panel is already open. Otherwise the code continues only
        // when requestPermissionsIfNeeded returns true, and a pending request resumes through
        // onRequestPermissionsResult.
        if (!shareOpen && requestPermissionsIfNeeded(
                        arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        PERMISSION_STORAGE)) {
            // Uses a fresh ShareApi so it does not replace the successCallback that loadShareCount
            // set on shareRequest.
            ShareApi(this).let { request ->
                request.setTitleRaw("加载中")
                // Stores the share mode, plus the link when the response has one, for the
                // ShareModeDialog. It then opens the panel with the collaborator count known at
                // that moment.
                request.successCallback = { response ->
                    val data = JSONObject(response).getJSONObject("data")
                    Logger.info("share status", data.toString())
                    shareMode = data.getString("mode")
                    if (data.has("link")) {
                        shareLink = data.getString("link")
                    }
                    showCollaboratorCount(collaboratorCount)
                }
                request.getExternalLink(fileGuid)
            }
        }
    }

    /* 键盘上方的样式与标题面板 */
    private fun setupKeyboardViews() {
        // Both panels get a rounded translucent background and start hidden.
        // CommentButtonClickListener later shows one panel at a time.
        setRoundedBackground(keyboardStyleView.findViewById<View>(R.id.keyboard_tool_background), Color.parseColor("#CC000000"), dpToPx(4, this).toFloat())
        val layoutParams = keyboardStyleView.layoutParams as RelativeLayout.LayoutParams
        // The left margin is a quarter of the screen width minus the 76dp offset in pixels. For
        // example, with a 1080 px screen and 76dp equal to 228 px, the margin is 270 − 228 = 42
        // px.
        layoutParams.marginStart = (getScreenWidthPx(this) * .25).toInt() - dpToPx(76, this)
        keyboardStyleView.visibility = View.GONE

        setRoundedBackground(keyboardHeadView.findViewById<View>(R.id.keyboard_head_background), Color.parseColor("#CC000000"), dpToPx(4, this).toFloat())
        val headLayoutParams = keyboardHeadView.layoutParams as RelativeLayout.LayoutParams
        // Same rule for the heading panel, using 8.3% of the width minus 23dp. With a 1080 px
        // screen and 23dp equal to 69 px, the margin is 89 − 69 = 20 px.
        headLayoutParams.marginStart = (getScreenWidthPx(this) * .083).toInt() - dpToPx(23, this)
        keyboardHeadView.visibility = View.GONE

        //bind click to style view
        headBig.setOnClickListener(StyleButtonClickListener())
        headNormal.setOnClickListener(StyleButtonClickListener())
        headSmall.setOnClickListener(StyleButtonClickListener())
    }

    private fun setupAtList() {
        // Closing the mention strip tells the page to stop its mention first, then hides and
        // empties the local list.
        atView.findViewById<View>(R.id.at_close_button).setOnClickListener {
            docWeb.evaluateJavascript(JS_BRIDGE_PREFIX + "hideMention()", null)
            hideMentions()
        }
        atView.findViewById<View>(R.id.keyboard_at_recyclerView).let {
            (it as RecyclerView).let {
                // The suggestion list scrolls horizontally, and every item tap goes back to
                // onItemClick on this activity.
                it.layoutManager = LinearLayoutManager(this@DocumentActivity).also {
                    it.orientation = LinearLayoutManager.HORIZONTAL
                }
                it.adapter = atAdapter
            }
        }
    }

    /**
     * Both the pager and its dismiss button start hidden, and showComments reveals them.
     */
    private fun setupPager() {
        commentPager.adapter = commentAdapter
        commentPager.addOnPageChangeListener(ViewPagerPageListener())
        dismissCommentCardButton.visibility = View.GONE
        commentPager.visibility = View.GONE
    }

    /**
     * The send button starts in its pressed look and cannot be clicked. afterTextChanged then
     * keeps it pressed-looking and disabled whenever the text is empty, and clickable otherwise.
     */
    private fun setupTextWatcher() {
        writeCommentLayout.visibility = View.GONE
        sendCommentButton.isPressed = true
        sendCommentButton.isClickable = false
        sendCommentButton.setOnClickListener(CommentButtonClickListener())
        writeCommentEditText.addTextChangedListener(object:TextWatcher {
            override fun afterTextChanged(s: Editable) {
                sendCommentButton.isPressed = s.isEmpty()
                sendCommentButton.isClickable = s.isNotEmpty()
            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })
    }

    /**
     * All six keyboard action buttons go to CommentButtonClickListener, which branches on the view
     * id.
     */
    private fun setupKeyboardClicks() {
        keyboardActionHeadBtn.setOnClickListener(CommentButtonClickListener())
        keyboardActionView.findViewById<View>(R.id.keyboard_style_button).setOnClickListener(CommentButtonClickListener())
        keyboardActionView.findViewById<View>(R.id.keyboard_at_button).setOnClickListener(CommentButtonClickListener())
        keyboardActionView.findViewById<View>(R.id.keyboard_comment_button).setOnClickListener(CommentButtonClickListener())
        keyboardActionView.findViewById<View>(R.id.keyboard_image_button).setOnClickListener(CommentButtonClickListener())
        keyboardActionView.findViewById<View>(R.id.keyboard_close_button).setOnClickListener(CommentButtonClickListener())
    }

    private fun showImagePicker() {
        // The dialog reports the user's choice back through onPositive or onNegative on this
        // activity.
        DocImagePickerDialog(this).show()
    }

    override fun onPositive() {
        // The gallery needs read-storage permission. If a request had to be made,
        // onRequestPermissionsResult calls openGallery after the grant.
        if (requestPermissionsIfNeeded(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), PERMISSION_GALLERY)) {
            openGallery()
        }
    }

    override fun onNegative() {
        // The camera needs the CAMERA permission, and a pending grant resumes through
        // onRequestPermissionsResult.
        if (requestPermissionsIfNeeded(arrayOf(Manifest.permission.CAMERA), PERMISSION_CAMERA)) {
            openCamera()
        }
    }

    private fun openGallery() {
        // MediaActivity returns the chosen file path in the "data" extra, which onActivityResult
        // reads for REQUEST_GALLERY.
        startActivityForResult(MediaActivity.createIntent(this@DocumentActivity), REQUEST_GALLERY)
    }

    private fun openCamera() {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // The capture file sits in external storage and is named with the current time in
        // milliseconds, so each capture gets a new name.
        val uri = Uri.fromFile(File(
                Environment.getExternalStorageDirectory(),
                "/temp_capture_${System
                        .currentTimeMillis()}.png"))
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
        cameraImageUri = uri
        startActivityForResult(intent, REQUEST_CAMERA)
    }

    //更多menu actions
    private fun showMoreMenu() {
        val menu = PopupMenu(this@DocumentActivity, findViewById(R.id.web_more))
        // The menu resource depends on shareOrQuit. Any value other than CanDelete or CanQuit
        // returns before a menu is built.
        val menuId = when (shareOrQuit) {
            FileOperation.CanDelete.type -> {
                R.menu.menu_file_delete
            }
            FileOperation.CanQuit.type -> {
                R.menu.menu_file_quit
            }
            else -> return
        }
        menu.menuInflater.inflate(menuId, menu.menu)
        if (type == FileRepository.SHEET_TYPE) {
            // For spreadsheets, the second menu item is retitled to name a sheet instead of a
            // document.
            menu.menu.getItem(1).title = "删除表格"
        }
        menu.menu.removeItem(R.id.doc_export_image)
        menu.show()
        menu.setOnMenuItemClickListener {
            when (it.itemId) {
                R.id.doc_export_image -> {
                    Logger.info("export doc", "item click")
                    exportImage()
                }
                R.id.doc_delete -> {
                    Logger.info("delete doc", "item click")
                    confirmDeleteOrQuit(true)
                }
                R.id.doc_history -> {
                    Logger.info("history", "item click")
                    startActivity(
                            ExternalWebActivity.createIntent(
                                    this@DocumentActivity,
                                    "历史",
                                    UrlConfig.getDefaultBaseUrl() + "/history/" + fileGuid, true)
                    )
                }
                R.id.doc_quit -> {
                    confirmDeleteOrQuit(false)
                    Logger.info("quit doc", "item click")
                }
            }
            true
        }
    }

    //delete or quit
    private fun confirmDeleteOrQuit(delete: Boolean) {
        val typeName = if (type == FileRepository.SHEET_TYPE) "表格" else "文档"
        if (noPermission) {
            // With noPermission set, the user only sees a message and no request is made.
            MessageDialog(this, "你没有权限${if (delete) "删除" else "退出共享"}该$typeName", true).show()
        } else {
            ConfirmDialog(this@DocumentActivity, "你确定要${if (delete) "删除" else "退出共享"}该${typeName}吗？", {
                FileApi(this@DocumentActivity).let { api ->
                    api.successCallback = { json ->
                        if (JSONObject(json).getInt("code") != 0) {
                            showToast(this@DocumentActivity, (if (delete) "删除" else "退出共享") + "失败")
                        } else {
                            val intent = Intent()
                            intent.putExtra(FileRepository.GUID_KEY, fileGuid)
                            setResult(RESULT_DELETE, intent)
                            finish()
                        }
                    }
                    if (delete)
                        api.delete(fileGuid)
                    else api.deleteShare(fileGuid)
                }
            }).show()
        }
    }

    /* 以下为动画 */
    private fun showCollaboratorCount(count: Int) {
        if (shareOpen) return
        shareOpen = true
        shareCountView.text = "(${count}位成员正在参与协作)"
        AnimationUtils.loadAnimation(this@DocumentActivity, R.anim.share_item_view_enter).let {
            it.setAnimationListener(object :Animation.AnimationListener {
                override fun onAnimationRepeat(animation: Animation?) {}
                override fun onAnimationEnd(animation: Animation?) {}
                override fun onAnimationStart(animation: Animation?) {
                    runOnUiThread {
                        shareView.visibility = View.VISIBLE
                        maskView.visibility = View.VISIBLE
                    }
                }
            })
            shareView.startAnimation(it)
        }
    }
    private fun hideShareAnimated() {
        // shareOpen is cleared before the animation runs, so panel item clicks, mask taps and the
        // back-key handler stop acting right away. The views are hidden only when the exit
        // animation ends.
        shareOpen = false
        AnimationUtils.loadAnimation(this@DocumentActivity, R.anim.share_item_view_exit).let {exitAnimation ->
            exitAnimation.setAnimationListener(object :Animation.AnimationListener {
                override fun onAnimationRepeat(animation: Animation?) {}
                override fun onAnimationEnd(animation: Animation?) {
                    shareView.visibility = View.GONE
                    maskView.visibility = View.GONE
                    shareView.clearAnimation()
                }
                override fun onAnimationStart(animation: Animation?) {}
            })
            shareView.startAnimation(exitAnimation)
        }
    }
    /* handle click actions */
    inner class StyleButtonClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            if (v != null) {
                Logger.error("style click", "pressed === " + v.isPressed)
                var js: String? = null
                when (v.id) {
                    R.id.keyboard_head1_button -> {
                        if (v.isSelected) {
                            js = JS_BRIDGE_PREFIX + "heading(0)"
                            keyboardActionHeadBtn.setImageResource(R.mipmap.keyboard_head_icon)
                        } else {
                            js = JS_BRIDGE_PREFIX + "heading(3)"
                            keyboardActionHeadBtn.setImageResource(R.mipmap.keyboard_head1)
                        }
                    }
                    R.id.keyboard_head2_button -> {
                        if (v.isSelected) {
                            js = JS_BRIDGE_PREFIX + "heading(0)"
                            keyboardActionHeadBtn.setImageResource(R.mipmap.keyboard_head_icon)
                        } else {
                            js = JS_BRIDGE_PREFIX + "heading(2)"
                            keyboardActionHeadBtn.setImageResource(R.mipmap.keyboard_head2)
                        }
                    }
                    R.id.keyboard_head3_button -> {
                        if (v.isSelected) {
                            js = JS_BRIDGE_PREFIX + "heading(0)"
                            keyboardActionHeadBtn.setImageResource(R.mipmap.keyboard_head_icon)
                        } else {
                            js = JS_BRIDGE_PREFIX + "heading(1)"
                            keyboardActionHeadBtn.setImageResource(R.mipmap.keyboard_head3)
                        }
                    }
                    R.id.keyboard_bold_button -> js = JS_BRIDGE_PREFIX + "font('bold')"
                    R.id.keyboard_italic_button -> js = JS_BRIDGE_PREFIX + "font('italic')"
                    R.id.keyboard_underline_button -> js = JS_BRIDGE_PREFIX + "font('underline')"
                    R.id.keyboard_bullet_button -> js = JS_BRIDGE_PREFIX + "list('bullet')"
                    R.id.keyboard_list_button -> js = JS_BRIDGE_PREFIX + "list('number')"
                    R.id.keyboard_check_button -> js = JS_BRIDGE_PREFIX + "list('check')"
                }
                // Pressed and selected are flipped only after the script is chosen, so the
                // branches above read the state from before this tap.
                v.isPressed = !v.isPressed
                v.isSelected = !v.isSelected
                if (js != null) {
                    docWeb.evaluateJavascript(js, null)
                }
            }
        }
    }

    /**
     * Every click first hides both selection indicators. Opening the heading panel closes the
     * style panel and the other way round, so at most one is visible.
     */
    inner class CommentButtonClickListener : View.OnClickListener {

        override fun onClick(v: View?) {
            if (v != null) {
                headSelectView.visibility = View.INVISIBLE
                styleSelectView.visibility = View.INVISIBLE
                when (v.id) {
                    R.id.dismiss_comment_card_button -> {
                        v.visibility = View.GONE
                        // Closing the card pager also resets comment mode, clears the
                        // CommentManager and restores the toolbar, all inside hideCommentPanel.
                        hideCommentPanel()
                    }
                    R.id.dismiss_write_comment_view_button -> {
                        clearCommentInput()
                    }
                    R.id.comment_card_pager -> {
                        hideCommentPanel()
                        showToast(this@DocumentActivity, "comment_card_pager")
                    }
                    R.id.hidden_comment_card_pager_button -> {
                        hideCommentPanel()
                    }
                    R.id.keyboard_heading_button -> {
                        keyboardStyleView.visibility = View.GONE
                        Logger.info("head", "click " + keyboardStyleView.toString())
                        if (keyboardHeadView.visibility == View.GONE) {
                            keyboardHeadView.visibility = View.VISIBLE
                            headSelectView.visibility = View.VISIBLE
                        } else {
                            keyboardHeadView.visibility = View.GONE
                            headSelectView.visibility = View.GONE
                        }
                    }
                    R.id.keyboard_style_button -> {
                        Logger.info("style", "click " + keyboardStyleView.toString())
                        keyboardHeadView.visibility = View.GONE
                        if (keyboardStyleView.visibility == View.GONE) {
                            keyboardStyleView.visibility = View.VISIBLE
                            styleSelectView.visibility = View.VISIBLE
                        } else {
                            keyboardStyleView.visibility = View.GONE
                            styleSelectView.visibility = View.GONE
                        }
                    }
                    R.id.keyboard_image_button -> {
                        showImagePicker()
                    }
                    R.id.keyboard_at_button -> {
                        docWeb.evaluateJavascript(JS_BRIDGE_PREFIX + "startMention()", null)
                    }
                    R.id.keyboard_comment_button -> {
                        docWeb.evaluateJavascript(JS_BRIDGE_PREFIX + "newComment()", null)
                    }
                    R.id.keyboard_close_button -> {
                        hideKeyboard(this@DocumentActivity, docWeb)
                    }
                    R.id.send_comment_button -> {
                        // 发送评论，guid 取 # 之前的部分
                        val guid = fileGuid.split(Regex("#")).dropLastWhile { it.isEmpty() }.toTypedArray()[0]
                        Logger.info("createComment guid", guid)
                        createComment(guid)
                    }
                }
            }
        }
    }

    inner class ViewPagerPageListener : ViewPager.SimpleOnPageChangeListener() {

        /**
         * Both offsets being zero means the pager has settled on a page. Nothing happens while
         * index is -1.
         */
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            // Both offsets are zero only when scrolling has settled, so the page receives one
            // activateComment per settled page.
            if (positionOffsetPixels == 0 && positionOffset == 0f) {
                val manager = CommentManager.getInstance()
                if (manager.index != -1) {
                    val js = JS_BRIDGE_PREFIX + "activateComment(${JSONObject.quote(manager.getCommentGuid(position))})"
                    docWeb.evaluateJavascript(js, null)
                    // A nonzero card offset raises both the web view and the hide-pager button.
                    // The button gets an extra 30dp so it stays above the card.
                    val offset = manager.getCommentOffset(position)
                    if (offset != 0) {
                        docWeb.setBottomMargin(offset)
                        hiddenCommentPagerButton.setBottomMargin(dpToPx(30, this@DocumentActivity) + offset)
                    }
                    pageTextView.text = manager.getPageLabel(position)
                    commentPager.adapter
                }
            }
        }
    }

    /* hide toolbar panel*/
    private fun hideKeyboardPanels() {
        if (atView.visibility == View.VISIBLE) {
            atView.visibility = View.INVISIBLE
            atAdapter.items.clear()
        }
        keyboardStyleView.visibility = View.GONE
        keyboardHeadView.visibility = View.GONE
    }
    /**
     * Leaves new-comment mode, empties the editor, and asks the page to refresh its selection so
     * any highlight for the pending comment is redrawn.
     */
    private fun clearCommentInput() {
        newCommentMode = false
        writeCommentLayout.visibility = View.INVISIBLE
        writeCommentEditText.setText("")
        dismissWriteCommentButton.visibility = View.GONE
        docWeb.evaluateJavascript(JS_BRIDGE_PREFIX + "refreshSelection()", null)
    }

    /**
     * Leaves comment mode completely: it hides the pager and its label, clears the shared
     * CommentManager, and clears commentModeActive so createComment will not treat the next send
     * as a reply.
     */
    private fun hideCommentPanel() {
        commentPager.visibility = View.GONE
        pageTextView.visibility = View.GONE
        CommentManager.getInstance().clear()
        commentModeActive = false
        if (writeCommentLayout.visibility == View.VISIBLE) {
            writeCommentLayout.visibility = View.INVISIBLE
            writeCommentEditText.setText("")
            commentPager.setBottomMargin(0)
            val fadeOut = AlphaAnimation(0.7f, 0f)
            fadeOut.duration = ANIMATION_DURATION
            fadeOut.setAnimationListener(object :Animation.AnimationListener {
                override fun onAnimationRepeat(animation: Animation?) {}
                // Setting alpha to 0 when the fade ends keeps the button invisible after
                // clearAnimation removes the animated value.
                override fun onAnimationEnd(animation: Animation?) {
                    dismissCommentCardButton.alpha = 0f
                    dismissCommentCardButton.clearAnimation()
                }
                override fun onAnimationStart(animation: Animation?) {}
            })
            dismissCommentCardButton.startAnimation(fadeOut)
            hideKeyboard(this@DocumentActivity, writeCommentEditText)
        }
        if (hiddenCommentPagerButton.visibility == View.VISIBLE) {
            hiddenCommentPagerButton.visibility = View.GONE
            cancelCommentPagerView.visibility = View.GONE
            hiddenCommentPagerButton.setBottomMargin(0)
        }
        // Restores the toolbar height and the web view's bottom margin, which showComments had
        // changed.
        setToolbarVisible(true)
        docWeb.setBottomMargin(0)
        docWeb.evaluateJavascript(JS_BRIDGE_PREFIX + "refreshSelection()", null)
    }

    /**
     * Showing the button also empties the editor, so both the success and failure paths in
     * createComment leave a blank input.
     */
    private fun setSendButtonHidden(hidden: Boolean) {
        if (hidden) {
            sendCommentButton.visibility = View.INVISIBLE
        } else {
            sendCommentButton.visibility = View.VISIBLE
            writeCommentEditText.setText("")
        }
    }
    /* open share activity */
    private fun exportWebView(webView: WebView) {
        // When capture fails, the loading overlay is dismissed and a failure toast is shown. When
        // it succeeds, ShareExportActivity receives the path rootDir/<guid>.jpg, the same file
        // name given to captureWebView.
        if (!ScreenshotUtils.captureWebView(this@DocumentActivity, webView, "$fileGuid.jpg")) {
            loadingDialog.dismiss()
            showToast(this@DocumentActivity, "导出失败")
        } else {
            val intent = Intent(this@DocumentActivity, ShareExportActivity::class.java)
            intent.putExtra(ShareExportActivity.INTENT_KEY_FILE_NAME, StoragePaths.rootDir + File.separator + fileGuid + ".jpg")
            startActivity(intent)
            loadingDialog.dismiss()
        }
    }
    private fun showGenerateFailed(dialog: Hud) {
        dialog.dismiss()
        showToast(this@DocumentActivity, "生成失败")
    }

    private fun setKeyboardStates(states: Array<Boolean>) {
        // Button i takes its pressed state from states[i]. updateFormatStatus always passes six
        // values, one for each of the six buttons.
        Logger.error("set attrs", states.toString())
        styleButtons?.indices?.forEach { i ->
            styleButtons!![i].isPressed = states[i]
        }
    }

    private fun configureWebView(view: WebView) {
        // Remote debugging of page content is turned on only when the app is built debuggable.
        WebView.setWebContentsDebuggingEnabled(applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(view, true)
        }
        view.settings.let {
            it.setSupportZoom(true)
            it.javaScriptEnabled = true
            // The user agent carries the device UUID so the page side can tell requests from this
            // app.
            it.userAgentString = "shimo-android-app-${getDeviceUuid(this@DocumentActivity)}"
            it.domStorageEnabled = true
            it.cacheMode = WebSettings.LOAD_DEFAULT
            it.setAppCacheEnabled(true)
            it.setAppCachePath(this@DocumentActivity.cacheDir.path)
        }
    }

    /* Share To Weibo */
    override fun onWeibo(link: String) {
        Logger.error("share to weibo", "msharetowebo =" + weiboShareHelper)
        if (weiboShareHelper == null) {
            weiboShareHelper = WeiboShare(this@DocumentActivity)
        }
        weiboShareHelper?.shareWebpageToWeibo(link, fileName, content)
    }
    /* share via url webPage */
    override fun onWeChat(link: String, scene: Int) {
        WeChatShare.getInstance().shareLinkToWeChat(scene, link, fileName, content)
    }

    /* Share File to Mail */
    override fun onMail(link: String) {
        Logger.info("share to Mail", "link:" + link)
        val emailIntent = Intent(Intent.ACTION_SEND)
        emailIntent.type = "plain/text"
        // The share link is relative, so the default base URL is added in front before it goes
        // into the mail body.
        val content = "我正在浏览这个,觉得真不错,推荐给你哦~  地址:" + UrlConfig.getDefaultBaseUrl() + link
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "云帆文库")
        emailIntent.putExtra(Intent.EXTRA_TEXT, content)
        val chooserIntent = Intent.createChooser(emailIntent, "请选择邮件发送内容")
        startActivityForResult(chooserIntent, 1001)
    }

    /* Share To QQ */
    override fun onQq(link: String) {
        if (qqShareHelper == null) qqShareHelper = QqShare(this@DocumentActivity)
        qqShareHelper?.shareLinkToQq(fileName, content, link, this@DocumentActivity)
    }

    override fun onSms(link: String) {
        Logger.info("share to Message", "link:" + link)
        val content = "我正在浏览这个,觉得真不错,推荐给你哦~ 地址:" + UrlConfig.getDefaultBaseUrl() + link
        // The SMS body uses the same relative-link rule as mail. Its result code is 1002, which
        // onActivityResult does not handle.
        val intentMms = Intent(Intent.ACTION_VIEW, Uri.parse("smsto:"))
        intentMms.putExtra("sms_body", content)
        intentMms.type = "vnd.android-dir/mms-sms"
        startActivityForResult(intentMms, 1002)
    }

    override fun onOtherApp(link: String) {
        Logger.info("share to More", "link:" + link)
        val share = Intent()
        share.action = Intent.ACTION_SEND
        // Here the message carries only the absolute URL, with no extra text.
        share.putExtra(Intent.EXTRA_TEXT, UrlConfig.getDefaultBaseUrl() + link)
        share.type = "text/plain"
        startActivity(Intent.createChooser(share, "分享到"))
    }

    /* 用离屏 WebView 渲染导出的 html 后截图 */
    private fun renderClipView(html: String?) {
        // An off-screen WebView renders the exported HTML for capture. On Android M and later it
        // is measured to the exact screen width with unbounded height and laid out before loading,
        // so it has a size to capture.
        val clipWebView = WebView(this@DocumentActivity).also { it ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                it.measure(
                    View.MeasureSpec.makeMeasureSpec(getScreenWidthPx(this@DocumentActivity), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                )
                it.layout(0, 0, it.measuredWidth, it.measuredHeight)
            }
            it.webViewClient = object:WebViewClient(){
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    Logger.info("dev", "clipview loadfinish")
                    // On M and later, capture happens as soon as the page finishes. Older versions
                    // wait 3000 ms first.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        exportWebView(it)
                    } else {
                        Handler().postDelayed({
                            exportWebView(it)
                        }, 3000)
                    }
                }
            }
        }
        clipWebView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
    }

    /**
     * The page calls this after newComment. The guid and title are kept for createComment, and the
     * editor is shown with the keyboard.
     */
    override fun openNewComment(title: String, guid: String) {
        keyboardStyleView.visibility = View.GONE
        keyboardHeadView.visibility = View.GONE
        dismissWriteCommentButton.visibility = View.VISIBLE
        pendingCommentGuid = guid
        pendingCommentTitle = title
        writeCommentLayout.visibility = View.VISIBLE
        Logger.error("write new commentView", "guid = $guid, title = $title")
        showKeyboard(this@DocumentActivity, writeCommentEditText)
        newCommentMode = true
    }

    override fun updateFormatStatus(status: HashMap<String, Any>) {
        // Heading 3 marks the small button, 5 the normal one and 7 the big one. Any other value
        // leaves all three cleared and shows the plain icon. For example, heading=5 presses and
        // selects headNormal and shows the head2 icon.
        if (status["heading"] != null) {
            val heading = status["heading"] as Int
            Logger.info("heading", heading.toString())
            headBig.isPressed = false
            headNormal.isPressed = false
            headSmall.isPressed = false
            headBig.isSelected = false
            headNormal.isSelected = false
            headSmall.isSelected = false
            keyboardActionHeadBtn.setImageResource(R.mipmap.keyboard_head_icon)
            when (heading) {
                3 -> {
                    headSmall.isPressed = true
                    headSmall.isSelected = true
                    keyboardActionHeadBtn.setImageResource(R.mipmap.keyboard_head3)
                }
                5 -> {
                    headNormal.isPressed = true
                    headNormal.isSelected = true
                    keyboardActionHeadBtn.setImageResource(R.mipmap.keyboard_head2)
                }
                7 -> {
                    headBig.isPressed = true
                    headBig.isSelected = true
                    keyboardActionHeadBtn.setImageResource(R.mipmap.keyboard_head1)
                }
            }
        }

        // Missing keys count as false. For example, a status with only bold=true gives
        // [true,false,false,false,false,false] for the six style buttons.
        val actionNames = arrayOf("bold","italic","underline","list-bullet","list-number","list-check")
        val actionInfo = ArrayList<Boolean>()
        actionNames.indices.forEach {
            val key = actionNames[it]
            if (status[key] != null) {
                actionInfo.add((status[key] as Boolean))
            } else {
                actionInfo.add(false)
            }
        }
        //update button status
        setKeyboardStates(actionInfo.toTypedArray())
    }

    /**
     * The file opens only when the check returns a msg that is neither deleted nor not-allowed.
     * Those two values show a toast instead, and malformed JSON is only logged.
     */
    private fun checkDocumentAccess(shareGuid: String) {
        FileApi(this@DocumentActivity).let {
            it.successCallback = {
                try {
                    val json = JSONObject(it)
                    val data = json.getJSONObject("data")
                    val msg = data.getString("msg")
                    if (msg == "is_delete") {
                        showToast(this@DocumentActivity, "文档已被删除")
                    } else if (msg == "not_allowed_access") {
                        showToast(this@DocumentActivity, "没有访问权限")
                    } else {
                        openFileFromLink(shareGuid)
                    }
                } catch (exc: JSONException) {
                    Logger.error("json error", exc.toString())
                }
            }
            it.failureCallback = { _, _ ->
                showToast(this@DocumentActivity, "该文档目前无法访问")
            }
            // The guid goes into the request as a query string, for example "?guid=abc".
            it.checkDeleted("?guid=$shareGuid")
        }
    }

    /**
     * An empty guid does nothing. Otherwise the parsed entry decides the screen: folders open
     * FolderActivity, sheets open NotSupportActivity, and anything else opens another
     * DocumentActivity.
     */
    private fun openFileFromLink(shareGuid: String) {
        if (shareGuid.isNotEmpty()) {
            FileApi(this@DocumentActivity).let {
                it.successCallback = {
                    try {
                        val fileEntry = FileEntry()
                        val json = JSONObject(it)
                        val data = json.getJSONObject("data")
                        val fileJson = data.getJSONObject("file")
                        val file = FileRepository.parseFile(fileEntry, fileJson)
                        if (file != null) {
                            if (file.type == FileRepository.FOLDER_TYPE) {
                                FolderActivity.createIntent(this@DocumentActivity, file).let {
                                    startActivity(it)
                                }
                            } else if (file.type == FileRepository.SHEET_TYPE) {
                                NotSupportActivity.createIntent(this@DocumentActivity, file.ownerName).let {
                                    startActivity(it)
                                }
                            } else {
                                DocumentActivity.createIntent(this@DocumentActivity, file.icon, file.status, file.ownerName, FileRepository.fileAction(file), file.path, false, file.type).let {
                                    startActivity(it)
                                }
                            }
                        }
                    } catch (exc: JSONException) {
                        Logger.error("json error", exc.toString())
                    }
                }
                it.openFile(shareGuid)
            }
        }
    }

    /**
     * The keyboard counts as open when the gap between the window root and this layout is more
     * than 250dp. For example, a 2000 px root over a 1200 px layout gives an 800 px gap, which is
     * open if 250dp equals 750 px.
     */
    override fun onGlobalLayout() { // 判断键盘高度
        val diff = rootRelativeLayout.rootView.height - rootRelativeLayout.height
        val isOpen = diff > dpToPx(250, this)
        Logger.info("dev", "global  diff" + diff)
        if (!keyboardOpen && isOpen) {
            Logger.info("dev", "keyborad is open:" + true)
            // For documents, the tool strip appears and the web view height is set to the measured
            // gap.
            if (type == FileRepository.DOC_TYPE) {
                keyboardToolView.visibility = View.VISIBLE
                docWeb.layoutParams.let {
                    it.height = diff
                    docWeb.layoutParams = it
                }
            }
            setToolbarVisible(false)
        } else if (keyboardOpen && !isOpen) {
            Logger.info("dev", "keyborad is open:" + false)
            if (type == FileRepository.DOC_TYPE) {
                keyboardToolView.visibility = View.INVISIBLE
                hideKeyboardPanels()
                // If the reply editor was open when the keyboard closed, it is collapsed and the
                // dismiss button fades out, the same way hideCommentPanel does it.
                if (writeCommentLayout.visibility == View.VISIBLE) {
                    commentAdapter.openCommentEditor()
                    writeCommentLayout.visibility = View.GONE
                    writeCommentEditText.setText("")
                    commentPager.setBottomMargin(0)
                    val fadeOut = AlphaAnimation(0.7f, 0f)
                    fadeOut.duration = ANIMATION_DURATION
                    fadeOut.setAnimationListener(object :Animation.AnimationListener {
                        override fun onAnimationRepeat(animation: Animation?) {}
                        override fun onAnimationEnd(animation: Animation?) {
                            dismissCommentCardButton.alpha = 0f
                            dismissCommentCardButton.clearAnimation()
                        }
                        override fun onAnimationStart(animation: Animation?) {}
                    })
                    dismissCommentCardButton.startAnimation(fadeOut)
                }
                // The toolbar comes back only when no comment cards are showing.
                setToolbarVisible(!commentModeActive)
                docWeb.layoutParams.let {
                    it.height = ViewGroup.LayoutParams.MATCH_PARENT
                    docWeb.layoutParams = it
                }
            } else {
                setToolbarVisible(true)
                // For sheets, showCellKeyboard stays false for 1000 ms after the keyboard closes,
                // so a selectCell callback in that window does not pop the keyboard back up. The
                // reset runs on the UI thread.
                showCellKeyboard = false
                // For sheets, showCellKeyboard stays false for 1000 ms after the keyboard closes, so
                // a selectCell callback in that window does not pop the keyboard back up. The
                // reset runs on the UI thread.
                docWeb.postDelayed({
                    showCellKeyboard = true
                }, 1000)
            }
        }
        // Saved after the branches so the next layout pass compares against this result.
        keyboardOpen = isOpen
    }

    override fun onStart() {
        super.onStart()
        // Document-only setup runs once. The null check on styleButtons skips it on later starts
        // and for spreadsheets.
        if (type == FileRepository.DOC_TYPE && styleButtons == null) {
            setupAtList()
            setupPager()
            setupTextWatcher()
            setupKeyboardViews()
            setupKeyboardClicks()
            Logger.info("doc", "create finish")
            styleButtons = arrayOf(boldButton, italicButton, underlineButton, bulletButton, listButton, checkButton)
        }
        // Added here and removed in onStop, so keyboard detection stays off while the activity is
        // stopped.
        rootRelativeLayout.viewTreeObserver.addOnGlobalLayoutListener(this)
        loadShareCount()
        Logger.info("doc", "start finish")
    }

    override fun onStop() {
        super.onStop()
        rootRelativeLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
        Logger.info("doc", "stop finish")
    }

    /**
     * Results other than RESULT_OK are ignored. Camera results use the saved cameraImageUri,
     * gallery results use the path in the "data" extra, and preview results return an image guid
     * for the page to remove.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode != RESULT_OK) return
        if (requestCode == REQUEST_CAMERA) {
            cameraImageUri?.also {
                Logger.error("OPEN_CAMERA_CODE", it.toString())
                uploadImage(it.path!!)
            }
        } else if (requestCode == REQUEST_GALLERY) {
            val path = data?.extras?.run {
                getString("data")
            }
            Logger.error("OPEN_GALLERY_CODE", path.toString())
            path?.also {
                uploadImage(it)
            }
        } else if (requestCode == REQUEST_PREVIEW) {
            val imageGuid = data?.extras?.run {
                getString("data")
            }
            imageGuid?.apply {
                // The guid is quoted as a JS string literal before being passed to
                // removeImageByGuid.
                Logger.error("delete image", JS_BRIDGE_PREFIX + "removeImageByGuid(${JSONObject.quote(this)})")
                docWeb.evaluateJavascript(JS_BRIDGE_PREFIX + "removeImageByGuid(${JSONObject.quote(this)})", null)
            }
        }
    }

    private fun uploadImage(path: String) {
        // When the upload finishes, onUploadFinished receives the link and inserts it into the
        // page.
        ImageUploader(this@DocumentActivity, false, this@DocumentActivity).uploadFile(path)
    }

    override fun onUploadFinished(link: String) {
        // The link is quoted so it can be passed as a JS string argument.
        docWeb.evaluateJavascript(JS_BRIDGE_PREFIX + "insertImageLink(${JSONObject.quote(link)})", null)
    }

    override fun openImage(link: String, guid: String) {
        // Images without a guid do not open a preview, because the preview result is what
        // identifies the image to remove.
        if (guid.isNotEmpty()) {
            PreviewActivity.createIntent(this@DocumentActivity, link, true, guid).let {
                startActivityForResult(it, REQUEST_PREVIEW)
            }
        }
    }

    override fun selectCell(cellValue: String, stringifyPosition: String, row: Int, col: Int, isDoubleClick: Boolean, action: String) {
        // The first callback only marks selection as ready. Every later one loads the cell into
        // the sheet input.
        if (selectionReady != null) {
            Logger.info("spread sheet", "input row = $row, col = $col, position = $stringifyPosition")
            sheetInputLayout.visibility = View.VISIBLE
            selectedRow = row
            selectedCol = col
            // The hint shows the position text with a leading space, and the caret moves to the
            // end of the current value.
            sheetInputEdit.hint = " $stringifyPosition"
            sheetInputEdit.setText(cellValue)
            sheetInputEdit.setSelection(cellValue.length)
            // The keyboard opens only when the action is a plain "selectCell" and the 1000 ms
            // suppression after a keyboard close has passed.
            if (showCellKeyboard && action == "selectCell") {
                showKeyboard(this@DocumentActivity, sheetInputEdit)
            }
        } else {
            selectionReady = ""
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing bundle or missing string throws here, and the activity returns before
        // setContentView, so no layout or URL is loaded.
        try {
            intent.extras!!.getBundle(KEY_DOC_BUNDLE)!!.let {
                fileGuid = it.getString(FileRepository.GUID_KEY)!!
                content = it.getString(FileRepository.PREVIEW_KEY)!!
                fileId = it.getInt(FileRepository.FILE_ID_KEY)
                type = it.getInt(FileRepository.TYPE_KEY)
                fileName = it.getString(FileRepository.NAME_KEY)!!
                shareOrQuit = it.getInt(KEY_FILE_CAN_DELETE)
                fileFromFolder = it.getBoolean(KEY_FILE_FROM_FOLDER)
                noPermission = it.getBoolean(KEY_IS_SHARE_FOLDER)
            }
        } catch (exception: Exception) {
            Logger.error("doc exc", exception.cause.toString() + ", " + exception.message)
            return
        }
        // Slow whole-document drawing has to be enabled before any WebView is created. This call
        // comes before setContentView and before docWeb is first read.
        enableSlowDraw()
        val path: String
        // The layout and URL path depend on the file type. For example, a spreadsheet with guid
        // "abc" loads base + "/m/spreadsheet/abc".
        if (type == FileRepository.SHEET_TYPE) {
            setContentView(R.layout.activity_spread_sheet)
            path = "/m/spreadsheet/"
        } else {
            setContentView(R.layout.activity_document)
            path = "/m/doc/"
        }

        val loadUrl = UrlConfig.getDefaultBaseUrl() + path + fileGuid
        // Cookies are synced before loadUrl so the first page request carries them.
        HttpManager.syncCookies()
        docWeb.loadUrl(loadUrl)
        setupTopBar()
    }

    private fun enableSlowDraw() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            WebView.enableSlowWholeDocumentDraw()
        }
    }

    private fun setupTopBar() {
        val moreButton = toolbar.findViewById<View>(R.id.web_more)
        val shareButton = toolbar.findViewById<View>(R.id.web_share)
        toolbar.findViewById<View>(R.id.back_button).setOnClickListener {
            // Going back reports RESULT_OK, which the caller can tell apart from RESULT_DELETE.
            setResult(AppCompatActivity.RESULT_OK)
            finish()
        }
        moreButton.setOnClickListener {
            showMoreMenu()
        }
        shareButton.setOnClickListener {
            requestStoragePermission()
        }
        // Reading shareView here also runs its lazy block, which installs the item click handlers
        // before the panel can open.
        shareView.visibility = View.INVISIBLE
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * The WebView clients and the bridge helper are dropped before super.onDestroy, so no page
     * callback reaches the activity after teardown begins.
     */
    override fun onDestroy() {
        docWeb.clearFocus()
        docWeb.setWebViewClient(null)
        docWeb.setWebChromeClient(null)
        docHelper = null
        Logger.info("web activity", "web activity destroy with guid $fileGuid")
        super.onDestroy()
    }

    override fun hideMentions() {
        // The hint text comes back while the suggestion list is empty.
        atView.visibility = View.INVISIBLE
        atHintView.visibility = View.VISIBLE
        atAdapter.items.clear()
    }

    override fun onItemClick(js: String) {
        Logger.info("at click", js)
        // The fragment from the adapter is placed into createMention as is, with no quoting.
        val script = JS_BRIDGE_PREFIX + "createMention(" + js + ")"
        docWeb.evaluateJavascript(script, null)
        hideMentions()
    }

    override fun showMentions(users: ArrayList<MentionUser>, docs: ArrayList<MentionUser>) {
        keyboardStyleView.visibility = View.GONE
        keyboardHeadView.visibility = View.GONE
        atAdapter.items.clear()
        // Users are listed before documents. The hint is hidden only when at least one list has
        // entries.
        if (users.size != 0) {
            atAdapter.items.addAll(users)
            atHintView.visibility = View.INVISIBLE
        }
        if (docs.size != 0) {
            atAdapter.items.addAll(docs)
            atHintView.visibility = View.INVISIBLE
        }

        atView.visibility = View.VISIBLE
        atAdapter.notifyDataSetChanged()
    }

    override fun openLink(link: String, isInternal: Boolean) {
        // Internal links go through the access check before opening, and external links open in
        // ExternalWebActivity.
        if (isInternal) {
            checkDocumentAccess(link)
        } else {
            startActivity(ExternalWebActivity.createIntent(this@DocumentActivity, "外部链接", link, false))
        }
    }

    override fun onAjaxResponse(guid: String, resp: String, err: String) {
        // All three values are quoted so each arrives in the page as a JS string argument.
        val js = JS_BRIDGE_PREFIX + "ajaxResponse(${JSONObject.quote(guid)},${JSONObject.quote(resp)},${JSONObject.quote(err)})"
        Logger.info("ajax proxy js", js)
        docWeb.evaluateJavascript(js, null)
    }

    override fun showComments(count: Int) {
        keyboardStyleView.visibility = View.GONE
        keyboardHeadView.visibility = View.GONE
        dismissCommentCardButton.visibility = View.VISIBLE
        pageTextView.visibility = View.VISIBLE
        commentPager.visibility = View.VISIBLE
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            dismissCommentCardButton.z = 0f
        }
        // The shared CommentManager's index picks both the card shown and the comment activated in
        // the page.
        val manager = CommentManager.getInstance()
        pageTextView.text = manager.getPageLabel(manager.index)
        commentAdapter.notifyDataSetChanged()
        commentPager.currentItem = manager.index
        commentModeActive = true
        setToolbarVisible(false)
        // The 280dp bottom margin lifts the document content above the comment cards.
        docWeb.setBottomMargin(dpToPx(280, this))
        val js = JS_BRIDGE_PREFIX + "activateComment(${JSONObject.quote(manager.getCommentGuid(manager.index))})"
        docWeb.evaluateJavascript(js, null)
    }

    /*  show comment reply editor */
    fun showCommentPanel(title: String, guid: String) {
        // The pager drops by 35dp so the reply editor fits above it, and the dismiss button fades
        // in to 0.7 alpha, which is kept when the animation ends.
        commentPager.setBottomMargin(-dpToPx(35, this))
        writeCommentLayout.visibility = View.VISIBLE
        hiddenCommentPagerButton.visibility = View.VISIBLE
        val fadeIn = AlphaAnimation(0f, 0.7f)
        fadeIn.duration = ANIMATION_DURATION
        fadeIn.setAnimationListener(object :Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation?) {}
            override fun onAnimationEnd(animation: Animation?) {
                dismissCommentCardButton.alpha = 0.7f
                dismissCommentCardButton.clearAnimation()
            }
            override fun onAnimationStart(animation: Animation?) {}
        })
        dismissCommentCardButton.startAnimation(fadeIn)
        cancelCommentPagerView.visibility = View.VISIBLE
        Logger.error("write new commentView", "guid = $guid, title = $title")
        writeCommentEditText.requestFocus()
        showKeyboard(this@DocumentActivity, writeCommentEditText)
    }

    /**
     * Blank text sends nothing. In reply mode the reply goes to the card at the pager's current
     * index. Otherwise the guid and title stored by openNewComment are both required, and if
     * either is missing no request is made.
     */
    private fun createComment(docGuid: String) {
        val text = writeCommentEditText.text.toString()
        if (text.isEmpty()) {
            Logger.error("create comment error", "content = 0")
            return
        }
        var params: RequestParams? = null
        val api = CommentApi(this@DocumentActivity)
        if (commentModeActive) {
            // The index is captured before the request, so the reply is added to the card that was
            // current when it was sent, even if the pager moves before the reply arrives.
            val index = commentPager.currentItem
            params = CommentManager.getInstance().buildReplyParams(index, text, docGuid)
            api.successCallback = {
                setSendButtonHidden(false)
                docWeb.evaluateJavascript(JS_BRIDGE_PREFIX + "finishComment()", null)
                CommentManager.getInstance().addCommentFromJson(index, it)
                commentAdapter.notifyDataSetChanged()
                Logger.info("create comment success", it)
            }
        } else {
            val guid = pendingCommentGuid
            val title = pendingCommentTitle
            if (guid != null && title != null) {
                params = CommentManager.getInstance().buildCommentParams(guid, title, docGuid, text)
                api.successCallback = {
                    setSendButtonHidden(false)
                    docWeb.evaluateJavascript(JS_BRIDGE_PREFIX + "finishComment()", null)
                    commentAdapter.notifyDataSetChanged()
                    Logger.info("create comment success", it)
                }
            }
        }
        // The send button is hidden while the request is in flight. On success or error,
        // setSendButtonHidden(false) shows it again and empties the input.
        params?.let {
            setSendButtonHidden(true)
            api.failureCallback = { _, _ ->
                showToast(this@DocumentActivity, "创建评论失败，请稍后再试")
                setSendButtonHidden(false)
            }
            api.create(it)
        }
    }

    /**
     * The server renders the file as HTML at the screen width in dp. A reply with code 1 carries
     * that HTML in "message", and any other code or parse error ends in a failure toast.
     */
    private fun exportImage() {
        loadingDialog.showMessage("生成图片")
        FileApi(this@DocumentActivity).let {
            it.successCallback = { json ->
                try {
                    val obj = JSONObject(json)
                    if (obj.getInt("code") == 1) {
                        renderClipView(obj.getString("message"))
                    } else {
                        showGenerateFailed(loadingDialog)
                    }
                } catch (e: Exception) {
                    showGenerateFailed(loadingDialog)
                }
            }
            it.failureCallback = { _, _ ->
                showGenerateFailed(loadingDialog)
                loadingDialog.dismiss()
            }
            it.export("html", fileGuid, fileName, getScreenWidthDp(this@DocumentActivity))
            Logger.info("dev", "screentWidthDp:" + getScreenWidthDp(this@DocumentActivity))
        }
    }

    /**
     * The toolbar is hidden by collapsing its height to zero and restored to the default action
     * bar height.
     */
    private fun setToolbarVisible(visible: Boolean) {
        if (visible) {
            toolbar.setHeight(resources.getDimension(R.dimen.abc_action_bar_default_height_material).toInt())
        } else {
            toolbar.setHeight(0)
        }
    }

    /**
     * For documents, a status that starts with the saving prefix also closes any open heading or
     * style panel along with its indicator.
     */
    override fun updateSaveStatus(status: String) {
        statusTextView.text = String(status.toByteArray(Charsets.UTF_8), Charsets.UTF_8)
        if (type == FileRepository.DOC_TYPE && status.startsWith("正在保存")) {
            if (keyboardHeadView.visibility != View.GONE) {
                keyboardHeadView.visibility = View.GONE
                headSelectView.visibility = View.GONE
            }
            if (keyboardStyleView.visibility != View.GONE) {
                keyboardStyleView.visibility = View.GONE
                styleSelectView.visibility = View.GONE
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back closes an open share panel first. Only when the panel is closed does the key reach
        // the default handler.
        return if ((keyCode == KeyEvent.KEYCODE_BACK && shareOpen)) {
            hideShareAnimated()
            true
        } else super.onKeyDown(keyCode, event)
    }
}
