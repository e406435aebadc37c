/*
 * Shows a white rounded alert with a title, an optional content line and two buttons. Cancel only
 * dismisses, while the decide button runs the commit callback and then dismisses. All views are
 * looked up under alert_root_layout once onCreate runs, which Dialog does on first show.
 */
package pelritec.shimo.Core.view

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.TextView
import pelritec.shimo.Core.hash.dpToPx
import pelritec.shimo.Core.hash.setRoundedBackground
import pelritec.shimo.shimowendang.R
import com.growingio.android.sdk.agent.VdsAgent
import com.growingio.android.sdk.instrumentation.Instrumented

class ConfirmDialog(private val context: Context,private val title: String,
                    val commit: () -> Unit,private val hasContent:Boolean = false) : Dialog(context, R.style.dialog_theme){

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_alert_dialog)
        val parent = findViewById<View>(R.id.alert_root_layout)
        setRoundedBackground(parent,Color.parseColor("#ffffff"),dpToPx(2,context).toFloat())

        val titleText = parent.findViewById<TextView>(R.id.alert_title_text)
        // With hasContent false the content text is removed from the layout. With true it keeps
        // the layout's own visibility and text, since nothing here sets it.
        if (!hasContent) parent.findViewById<View>(R.id.alert_content_text).visibility = View.GONE

        titleText.text = title
        val cancel = parent.findViewById<View>(R.id.alert_cancel_button)
        cancel.setOnClickListener(object : View.OnClickListener{
            @Instrumented
            override fun onClick(view: View?) {
                VdsAgent.onClick(this, view)
                dismiss()
            }
        })

        val decide = parent.findViewById<View>(R.id.alert_decide_button)
        decide.setOnClickListener(object: View.OnClickListener {
            @Instrumented
            override fun onClick(view: View?) {
                VdsAgent.onClick(this, view)
                // commit runs before dismiss, so if it throws, the dialog stays open.
                commit.invoke()
                dismiss()
            }
        })

        setCanceledOnTouchOutside(false)
    }
}
