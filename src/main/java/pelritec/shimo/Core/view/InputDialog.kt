/*
 * Shows a rounded input prompt prefilled with text and hands the edited string to commit when the
 * decide button is pressed; cancel just dismisses. The EditText is kept in inputView so callers
 * can reach it once onCreate has run on first show.
 */
package pelritec.shimo.Core.view

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import pelritec.shimo.Core.hash.dpToPx
import pelritec.shimo.Core.hash.setRoundedBackground
import pelritec.shimo.shimowendang.R
import com.growingio.android.sdk.agent.VdsAgent
import com.growingio.android.sdk.instrumentation.Instrumented

class InputDialog(private val context: Context,private val title: String,private val text: String,
                  val commit: (input:String) -> Unit,private val hint:String? = null) : Dialog(context, R.style.dialog_theme) {

    /**
     * Null until onCreate; callers can read it, but only this dialog assigns it.
     */
    var inputView : EditText? = null
        private set


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_dialog_input)
        val parent = findViewById<View>(R.id.input_root_layout)
        inputView = parent.findViewById(R.id.input_edit_text)
        // A null hint leaves whatever hint the layout defines.
        if (hint != null) inputView?.hint = hint
        inputView?.setText(text)
        // Puts the cursor after the prefilled text: text "Notes" gives position 5, and empty text
        // gives 0.
        val position = if (text != null && text.isNotEmpty()) text.length else 0
        inputView?.setSelection(position)

        val titleText = parent.findViewById<TextView>(R.id.input_title_text)
        titleText.text = title
        setRoundedBackground(parent,Color.parseColor("#ffffff"),dpToPx(2,context).toFloat())

        val cancel = parent.findViewById<View>(R.id.input_cancel_button)
        cancel.setOnClickListener(object : View.OnClickListener{
            @Instrumented
            override fun onClick(view: View?) {
                VdsAgent.onClick(this, view)
                dismiss()
            }
        })

        val decide = parent.findViewById<View>(R.id.input_decide_button)
        decide.setOnClickListener(object: View.OnClickListener {
            @Instrumented
            override fun onClick(view: View?) {
                VdsAgent.onClick(this, view)
                // A missing view or text yields an empty string; commit runs before dismiss, so it
                // can still read inputView.
                commit.invoke(inputView?.text?.toString() ?: "")
                dismiss()
            }
        })
        inputView?.setOnFocusChangeListener(object :View.OnFocusChangeListener {
            override fun onFocusChange(view: View?, hasFocus: Boolean) {
                // Gaining focus asks for the keyboard to stay shown; losing focus does not reset
                // the mode.
                if (hasFocus) window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
            }
        })
    }
}
