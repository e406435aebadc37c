/*
 * Bottom sheet dialog that shows a file's share mode (private, read-only or editable) and lets the
 * user change it. onCreate binds the buttons and draws the current mode without a toast. A mode
 * button click sends the new mode through ShareApi.createExternalLink. Only the success callback
 * updates currentMode and currentLink and redraws the selection with a toast. The open button
 * dismisses this dialog and hands the current mode and link to a ShareDialog, and showDialog sets
 * up the window before showing.
 */
package pelritec.shimo.Share

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import pelritec.shimo.Core.api.ShareApi
import pelritec.shimo.Core.hash.Logger
import pelritec.shimo.Core.hash.showToast
import pelritec.shimo.Core.share.ShareCallback
import pelritec.shimo.Share.adapter.ShareTypeAdapter
import pelritec.shimo.shimowendang.R
import com.growingio.android.sdk.agent.VdsAgent
import com.growingio.android.sdk.instrumentation.Instrumented
import org.json.JSONException
import org.json.JSONObject

class ShareModeDialog(
        private val ctx: Context,
        private val fileGuid: String,
        private val fileId: String,
        private val mode: String,
        private val link: String?
) :
        Dialog(ctx, R.style.dialog_theme),
        View.OnClickListener {
    /**
     * These lazy views are looked up on first access, which must come after setContentView in
     * onCreate, because before that the lookup finds no view.
     */
    private val privateButton: ImageButton by lazy {
        findViewById<ImageButton>(R.id.share_permission_private_button)
    }
    private val writeButton: ImageButton by lazy {
        findViewById<ImageButton>(R.id.share_permission_write_button)
    }
    private val readButton: ImageButton by lazy {
        findViewById<ImageButton>(R.id.share_permission_readonly_button)
    }
    private val infoTextView: TextView by lazy {
        findViewById<TextView>(R.id.share_permission_info_textView)
    }
    private val openShare: Button by lazy {
        findViewById<Button>(R.id.share_open_button)
    }
    /**
     * These fields change only when the server replies, not when a button is clicked.
     */
    var currentMode: String = mode
    var currentLink: String? = link
    private var initialMode: String = mode
    /**
     * The keys are ShareDialog2's mode constants, and a currentMode with no key here gives null
     * detail text.
     */
    private val shareModesDetail: HashMap<String, String> by lazy {
        hashMapOf<String, String>(Pair(ShareDialog2.MODE_PRIVATE, "只有协作成员可以查看、编辑文件"),
                Pair(ShareDialog2.MODE_READONLY, "获得分享链接的人可以查看文件"),
                Pair(ShareDialog2.MODE_EDITABLE, "获得分享链接的人可以查看、编辑文件"))
    }
    /**
     * applyMode uses this to find which button to highlight for the current mode.
     */
    private val shareButtons: HashMap<String, ImageButton> by lazy {
        hashMapOf<String, ImageButton>(Pair(ShareDialog2.MODE_PRIVATE, privateButton),
                Pair(ShareDialog2.MODE_READONLY, readButton),
                Pair(ShareDialog2.MODE_EDITABLE, writeButton))
    }
    /**
     * Requires ctx to implement ShareCallback; the cast runs on first use, which is inside a
     * mode-change response.
     */
    private val dialogShareAdapter: ShareTypeAdapter by lazy {
        ShareTypeAdapter(layoutInflater, getHostContext() as ShareCallback)
    }
    /**
     * Resets all three buttons to their unselected images, so that after applyMode only one looks
     * selected.
     */
    private fun setButtonBackgrounds() {
        val resources = ctx.resources
        shareButtons[ShareDialog2.MODE_PRIVATE]?.background = resources.getDrawable(R.mipmap.permission_private)
        shareButtons[ShareDialog2
                .MODE_EDITABLE]?.background = resources.getDrawable(R.mipmap.permission_readwrite)
        shareButtons[ShareDialog2.MODE_READONLY]?.background = resources.getDrawable(R.mipmap.permission_readonly)
    }

    private fun configureWindow() {
        val window = window
        window.setWindowAnimations(R.style.shareDialogWindowAnim)  // add window animation

        val lp = window.attributes
        lp.x = 0                                              // x coordinate
        lp.y = 0                                              // y coordinate
        // The dialog sits at the bottom and spans the full width.
        lp.gravity = Gravity.BOTTOM or Gravity.FILL_HORIZONTAL    // gravity

        window.attributes = lp                                     // set attributes

    }

    fun showDialog() {
        configureWindow()

        setCanceledOnTouchOutside(true)
        show()
    }

    /**
     * For example, when currentMode is the read-only key, readButton gets
     * permission_readonly_select and the toast reads "已设置为只读". If no button matches, nothing is
     * highlighted and the toast label is empty.
     */
    private fun applyMode(showToast: Boolean) {
        val resources = ctx.resources
        setButtonBackgrounds()
        val selectedButton = shareButtons[currentMode]
        infoTextView.text = shareModesDetail[currentMode]
        Logger.info("init mode to", shareModesDetail[currentMode] ?: "null")
        var text = ""
        when (selectedButton?.id) {
            R.id.share_permission_private_button -> {
                text = "私有"
                selectedButton?.background = resources.getDrawable(R.mipmap.permission_private_select)
            }
            R.id.share_permission_readonly_button -> {
                text = "只读"
                selectedButton?.background = resources.getDrawable(R.mipmap.permission_readonly_select)
            }
            R.id.share_permission_write_button -> {
                text = "可写"
                selectedButton?.background = resources.getDrawable(R.mipmap.permission_readwrite_select)
            }
        }
        if (showToast) {
            showToast(ctx, "已设置为$text")
        }
    }

    private fun requestModeChange(newMode: String) {
        val fileApi = ShareApi(context)
        // The callback is set before createExternalLink, so that the reply can reach it.
        fileApi.successCallback = { response: String ->
            //handle response
            try {
                // The reply must be of the form {"data":{"mode":…,"link":…}}. If link is missing,
                // currentMode is already updated but the view is not redrawn.
                val json = JSONObject(response)
                        .getJSONObject("data")
                currentMode = json.getString("mode")
                currentLink = json.getString("link")
                // This first use of the adapter triggers its lazy cast of the host context.
                dialogShareAdapter.link = currentLink
                Logger.info("mode did change to", "mode = $currentMode, link = $currentLink")
                applyMode(true)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        fileApi.createExternalLink(fileGuid, newMode)
    }

    @Instrumented
    override fun onClick(v: View?) {
        // Reports the click to the GrowingIO agent before it is handled.
        VdsAgent.onClick(this, v)
        when (v?.id) {
            R.id.share_permission_readonly_button -> requestModeChange(MODE_READONLY)
            R.id.share_permission_write_button -> requestModeChange(MODE_EDITABLE)
            R.id.share_permission_private_button -> requestModeChange(MODE_PRIVATE)
            // The dialog is dismissed first, and the follow-on dialog gets the mode and link from
            // the latest server reply.
            R.id.share_open_button -> {
                dismiss()
                val shareDialog = ShareDialog(ctx, fileGuid, fileId, currentMode, currentLink)
                shareDialog.showAtBottom()
            }
            else -> {
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.dialog_share_permission)

        openShare.setOnClickListener(this)
        readButton.setOnClickListener(this)
        writeButton.setOnClickListener(this)
        privateButton.setOnClickListener(this)

        // Passing false draws the mode the dialog was opened with, without a toast.
        applyMode(false)
    }

    fun getHostContext(): Context {
        return ctx
    }

    /**
     * These values are sent as newMode to createExternalLink.
     */
    companion object {
        const val MODE_PRIVATE = "private"
        const val MODE_READONLY = "readonly"
        const val MODE_EDITABLE = "editable"
    }
}
