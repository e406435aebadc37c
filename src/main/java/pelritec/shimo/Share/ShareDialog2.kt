/*
 * Shows a dialog for choosing a file's share mode (readonly, editable or private) and sharing
 * through a grid of targets. onCreate wires the three mode buttons and the member button, then
 * draws the current mode. Tapping a mode button sends the requested mode to the server through
 * ShareApi.createExternalLink. When the reply arrives, the stored mode and link are replaced, the
 * link is passed to the adapter, and the selection is redrawn with a toast. For private mode,
 * updateSelectedMode hides the grid and divider, and the member button closes the dialog and opens
 * SharedActivity.
 */
package pelritec.shimo.Share

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.GridView
import android.widget.ImageButton
import android.widget.TextView

import pelritec.shimo.Core.api.ShareApi
import pelritec.shimo.Core.hash.Logger
import pelritec.shimo.Core.hash.showToast
import pelritec.shimo.Core.share.ShareCallback
import pelritec.shimo.Share.adapter.ShareTypeAdapter
import pelritec.shimo.shimowendang.R

import org.json.JSONException
import org.json.JSONObject

class ShareDialog2 protected constructor(ctx: Context, fileGuid: String, fileId: String, mode: String, link: String?) : Dialog(ctx), View.OnClickListener {
    /**
     * These lazy views must first be read after setContentView in onCreate; earlier, findViewById
     * gives null.
     */
    private val gridView by lazy {
        findViewById<GridView>(R.id.share_file_gridView2)
    }
    private val dividerView by lazy {
        findViewById<View>(R.id.qq_divider_line2)
    }
    private val modeTextView by lazy {
        findViewById<TextView>(R.id.share_mode_textView)
    }
    /**
     * Current mode, expected to be one of the MODE constants; any other value finds no button, so
     * nothing is highlighted and the grid keeps its previous visibility.
     */
    var mode: String = mode
    var link: String? = link
    private val privateButton by lazy {
        findViewById<ImageButton>(R.id.share_type_private_button)
    }
    private val writeButton by lazy {
        findViewById<ImageButton>(R.id.share_type_write_button)
    }
    private val readButton by lazy {
        findViewById<ImageButton>(R.id.share_type_readonly_button)
    }
    /**
     * Maps each mode to the label shown in modeTextView.
     */
    private val shareModesDetail by lazy {
        val hashMap = HashMap<String, String>()
        hashMap[MODE_READONLY] = "只读";
        hashMap[MODE_EDITABLE] = "可写";
        hashMap[MODE_PRIVATE] = "私有";
        hashMap
    }
    /**
     * Reading this map forces the lookup of all three mode buttons.
     */
    private val shareButtons by lazy {
        val hashMap = HashMap<String, ImageButton>()
        hashMap[MODE_PRIVATE] = privateButton
        hashMap[MODE_EDITABLE] = writeButton
        hashMap[MODE_READONLY] = readButton
        hashMap
    }
    private val dialogShareAdapter by lazy{
        // Throws ClassCastException if the context does not implement ShareCallback.
        ShareTypeAdapter(layoutInflater, ctx as ShareCallback)
    }
    private var ctx: Context = ctx
    private var fileGuid: String = fileGuid
    private var fileId: String = fileId

    /**
     * Gives all three buttons their normal drawable, which clears whichever one was highlighted
     * before.
     */
    private fun resetModeBackgrounds() {
        val resources = ctx.resources
        shareButtons[MODE_PRIVATE]?.background = resources.getDrawable(R.drawable.selector_private_mode)
        shareButtons[MODE_EDITABLE]?.background = resources.getDrawable(R.drawable.selector_write_mode)
        shareButtons[MODE_READONLY]?.background = resources.getDrawable(R.drawable.selector_readonly_mode)
    }

    /**
     * Example: with mode "private" the private button is chosen and the label becomes 私有. The grid
     * and divider turn GONE, and with shouldNotify the toast reads 已设置为私有. If no branch matches,
     * title stays empty.
     */
    private fun updateSelectedMode(shouldNotify: Boolean) {
        val resources = ctx.resources
        resetModeBackgrounds()
        val selectedModeButton = shareButtons[mode]
        modeTextView.text = shareModesDetail[mode]
        Logger.info("init mode to", shareModesDetail[mode] ?: "null")
        var title = ""
        when (selectedModeButton?.id) {
            R.id.share_type_write_button -> {
                title = "可写"
                gridView.visibility = View.VISIBLE
                dividerView.visibility = View.VISIBLE
                selectedModeButton?.background = resources.getDrawable(R.drawable.write_select_icon)
            }
            R.id.share_type_private_button -> {
                title = "私有"
                gridView.visibility = View.GONE
                dividerView.visibility = View.GONE
                selectedModeButton?.background = resources.getDrawable(R.drawable.private_select_icon)
            }
            R.id.share_type_readonly_button -> {
                title = "只读"
                gridView.visibility = View.VISIBLE
                dividerView.visibility = View.VISIBLE
                selectedModeButton?.background = resources.getDrawable(R.drawable.read_only_select_icon)
            }
        }
        if (shouldNotify) {
            // Shown only after a server-confirmed change, never when the dialog first opens.
            showToast(ctx, "已设置为$title")
        }
    }

    private fun requestModeChange(newMode: String) {
        // The local mode stays unchanged until a reply arrives, and tapping the mode that is
        // already selected still sends a request.
        val fileApi = ShareApi(context)
        // If the reply lacks data, mode or link, the JSONException is only printed and the earlier
        // values stay. If link alone is missing, mode is already updated. The new mode is shown
        // only for a complete reply.
        fileApi.successCallback = { json: String ->
            try {
                val jsonObject = JSONObject(json)
                val data = jsonObject.getJSONObject("data")
                mode = data.getString("mode")
                link = data.getString("link")
                // Keeps the adapter's link in step with the dialog's after the server returns a
                // new one.
                dialogShareAdapter.link = link
                Logger.info("mode did change to", "mode = $mode, link = $link")
                updateSelectedMode(true)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        // Only the file guid and the requested mode are sent; the displayed mode comes from the
        // reply.
        fileApi.createExternalLink(fileGuid, newMode)
    }

    override fun onClick(v: View?) {
        when(v?.id){
            R.id.share_member_button ->{
                // The dialog is dismissed before SharedActivity is started with the file's guid
                // and id.
                dismiss()
                context.startActivity(SharedActivity.newIntent(context, fileGuid, fileId))
            }
            R.id.share_type_readonly_button ->{
                requestModeChange(MODE_READONLY)
            }
            R.id.share_type_private_button -> {
                requestModeChange(MODE_PRIVATE)
            }
            R.id.share_type_write_button -> {
                requestModeChange(MODE_EDITABLE)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before any lazy view property is read below.
        setContentView(R.layout.dialog_share)

        findViewById<Button>(R.id.share_member_button).setOnClickListener(this)
        writeButton.setOnClickListener(this)
        readButton.setOnClickListener(this)
        privateButton.setOnClickListener(this)
        // The link is set before the adapter is attached to the grid.
        dialogShareAdapter.link = link
        gridView.adapter = dialogShareAdapter

        // false means opening the dialog draws the current mode without a toast.
        updateSelectedMode(false)
    }

    override fun onStop() {
        super.onStop()
        Logger.info("share dialog", "on stop")
    }

    /**
     * These strings are keys in both maps and are also the values sent to the server and compared
     * with its reply.
     */
    companion object {
        const val MODE_READONLY = "readonly"
        const val MODE_EDITABLE = "editable"
        const val MODE_PRIVATE = "private"
    }
}
