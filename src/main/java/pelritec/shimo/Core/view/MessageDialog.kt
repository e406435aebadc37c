/*
 * Shows a one-button message dialog whose text is set in onCreate, centred or left-aligned by
 * isCenter; the button only dismisses it.
 */
package pelritec.shimo.Core.view

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.TextView
import pelritec.shimo.shimowendang.R

class MessageDialog(private val ctx: Context, private val message: String, private val isCenter: Boolean) : Dialog(ctx, R.style.dialog_theme) {

    private var rootView: View? = null
    /**
     * Both lookups go through rootView, so they must first be used after onCreate assigns it;
     * earlier use casts null and throws.
     */
    private val mMsgView by lazy { rootView?.findViewById<TextView>(R.id.alert_msg) as TextView }

    private val mBtn by lazy { rootView?.findViewById<TextView>(R.id.alert_button) as TextView }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_msg_dialog)
        rootView = findViewById(R.id.alert_root_layout)
        if (isCenter) {
            mMsgView.gravity = Gravity.CENTER
        } else {
            mMsgView.gravity = Gravity.LEFT
        }

        mMsgView.text = message
        mBtn.setOnClickListener { dismiss() }

        // Taps outside do not close it, so only the button or back does.
        setCanceledOnTouchOutside(false)
    }
}
