/*
 * Shows an update's description with a confirm button and a close icon, and passes each click to
 * the listener with this dialog and its cancelable flag. The same flag decides how the user can
 * leave. When it is false, the icon is hidden, back cannot dismiss the dialog, and onKeyDown
 * finishes the host activity instead.
 */
package pelritec.shimo.Core.view

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.KeyEvent
import android.widget.Button
import android.widget.TextView
import pelritec.shimo.Home.update.UpdateInfo
import pelritec.shimo.shimowendang.R

class UpdateInfoDialog(context: Context, private val updateInfo: UpdateInfo, private val cancelable: Boolean, val listener: UpdateDialogListener) : android.app.AlertDialog(context, AlertDialog.THEME_HOLO_LIGHT) {
    /**
     * Both views live in the dialog's content, so they are read only after setContentView in
     * onCreate.
     */
    val mDescriptionView by lazy {
        findViewById<TextView>(R.id.tv_description)
    }
    val mConfirmView by lazy {
        findViewById<Button>(R.id.bt_update_confirm)
    }
    fun isCancelable(): Boolean {
        return cancelable;
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_update_info)
        // With false, back and outside taps no longer dismiss the dialog on their own.
        setCancelable(cancelable)
        mDescriptionView.text = updateInfo.description
        mConfirmView.setOnClickListener { v -> listener.onConfirm(this, isCancelable()) }
        val cancel = findViewById<android.view.View>(R.id.iv_cancel)
        if (cancelable) {
            cancel.visibility = android.view.View.VISIBLE
        } else {
            cancel.visibility = android.view.View.GONE
        }
        cancel.setOnClickListener { v -> listener.onCancel(this, isCancelable()); }
    }


    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // A forced update closes the hosting activity on back instead of dismissing
        if (keyCode == KeyEvent.KEYCODE_BACK && !cancelable) {
            ((this.context as ContextThemeWrapper).baseContext as Activity).finish()
        }
        // Super's result is returned even after finish, so normal dialog key handling still runs.
        return super.onKeyDown(keyCode, event)
    }

}
