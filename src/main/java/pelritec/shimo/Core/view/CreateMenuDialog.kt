/*
 * Bottom-sheet menu for creating a folder, document or sheet, which reports the choice to a
 * CreateCallback as a FileRepository type constant. Callers should open it with display(), which
 * applies the window animation and bottom placement before show(); calling show() alone skips that
 * setup. Every click dismisses the sheet first, then maps the view id to a type.
 */
package pelritec.shimo.Core.view

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.Window
import pelritec.shimo.Home.FileRepository
import pelritec.shimo.shimowendang.R
import com.growingio.android.sdk.agent.VdsAgent
import com.growingio.android.sdk.instrumentation.Instrumented

class CreateMenuDialog(context: Context, private val listener:CreateCallback) : Dialog(context, R.style.dialog_theme), View.OnClickListener {

    private var win:Window? = null

    fun display() {
        configureWindow()
        setCanceledOnTouchOutside(true)
        show()
    }

    fun configureWindow() {
        window.setWindowAnimations(R.style.shareDialogWindowAnim)
        val localLayoutParams = window.attributes
        localLayoutParams.x = 0
        // Zero offsets keep the sheet flush against the bottom edge chosen by the gravity below.
        localLayoutParams.y = 0
        // bottom, full width
        localLayoutParams.gravity = Gravity.BOTTOM or Gravity.FILL_HORIZONTAL
        window.attributes = localLayoutParams
        win = window

    }

    @Instrumented
    override fun onClick(v: View?) {
        VdsAgent.onClick(this, v)
        // super.dismiss() runs before the callback, so the listener acts with this sheet already
        // closing.
        super.dismiss()
        when (v?.id) {
            R.id.create_folder_icon -> {
                listener.onTypeSelected(FileRepository.FOLDER_TYPE)
            }
            R.id.create_doc_button -> {
                listener.onTypeSelected(FileRepository.DOC_TYPE)
            }
            R.id.create_sheet_button -> {

                listener.onTypeSelected(FileRepository.SHEET_TYPE)
            }
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_create)
        findViewById<View>(R.id.create_doc_button).setOnClickListener(this)
        findViewById<View>(R.id.create_folder_icon).setOnClickListener(this)
        findViewById<View>(R.id.create_sheet_button).setOnClickListener(this)
        // Cancel has no branch in onClick, so tapping it only dismisses without calling the
        // listener.
        findViewById<View>(R.id.cancel_create_button).setOnClickListener(this)


    }
}
