/*
 * Shows a bottom-anchored dialog holding a five-column grid of share targets supplied by
 * ShareTypeAdapter, plus a cancel button. The context passed in must implement ShareCallback,
 * because the adapter is built with a cast. Views are lazy, so they are first resolved inside
 * onCreate after the layout is set.
 */
package pelritec.shimo.Share

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.GridView

import pelritec.shimo.Core.share.ShareCallback
import pelritec.shimo.Share.adapter.ShareTypeAdapter
import pelritec.shimo.shimowendang.R

class ShareDialog(val ctx: Context,
                  private val fileGuid: String,
                  private val fileId: String,
                  private val mode: String,
                  private val link: String?) : Dialog(ctx, R.style.dialog_theme), View.OnClickListener {

    /**
     * Lazy lookup: the first read must happen after setContentView, otherwise findViewById finds
     * no view.
     */
    private val gridView by lazy{
        findViewById<GridView>(R.id.share_file_gridView)
    }
    private val dialogShareAdapter by lazy{
        // The cast throws ClassCastException if the context does not implement ShareCallback.
        ShareTypeAdapter(this.layoutInflater, ctx as ShareCallback)
    }
    private val cancelShare by lazy{
        findViewById<Button>(R.id.share_cancel_button)
    }

    private fun setupGrid() {
        gridView.numColumns = 5
        // The link and this dialog are handed to the adapter before it is attached to the grid.
        dialogShareAdapter.link = link
        dialogShareAdapter.dialog = this
        gridView.adapter = dialogShareAdapter
        dialogShareAdapter.notifyDataSetChanged()
    }

    private fun positionWindow() {
        val window = this.window
        //设置窗口弹出动画
        window.setWindowAnimations(R.style.shareDialogWindowAnim)
        val layoutParams = window.attributes
        layoutParams.x = 0
        layoutParams.y = 0
        layoutParams.gravity = Gravity.FILL_HORIZONTAL or Gravity.BOTTOM
        window.attributes = layoutParams
    }

    fun showAtBottom() {
        positionWindow()
        setCanceledOnTouchOutside(true)
        show()
    }

    override fun onClick(v: View?) {
        if(v?.id == R.id.share_cancel_button){
            dismiss()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_share_file)
        // These calls trigger the lazy lookups, so they must come after setContentView.
        cancelShare.setOnClickListener(this)
        setupGrid()
    }
}
