/*
 * A small dialog offering two ways to add an image: from the gallery or by taking a picture. Each
 * option reports the choice through the hosting context's DialogCallback, if it has one, and then
 * closes the dialog.
 */
package pelritec.shimo.Core.view

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.View
import pelritec.shimo.Core.hash.dpToPx
import pelritec.shimo.Core.hash.setRoundedBackground
import pelritec.shimo.shimowendang.R
import com.growingio.android.sdk.agent.VdsAgent
import com.growingio.android.sdk.instrumentation.Instrumented

class DocImagePickerDialog(private val context: Context) : Dialog(context, R.style.dialog_theme){

    /**
     * This is resolved once from the context. If the context does not implement DialogCallback, it
     * stays null and both buttons only dismiss.
     */
    val listener = context as? DialogCallback

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_image_dialog)
        // Both option views are looked up under this root, which also gets the rounded background.
        val parent = findViewById<View>(R.id.image_root_layout)

        // The gallery option maps to onPositive and taking a picture maps to onNegative. Keep this
        // pairing in step with the DialogCallback implementers.
        parent.findViewById<View>(R.id.doc_gallery).setOnClickListener(object : View.OnClickListener{
            @Instrumented
            override fun onClick(view: View?) {
                // Reports the click to the GrowingIO agent before the app reacts to it.
                VdsAgent.onClick(this, view)
                // The callback fires before dismiss.
                listener?.onPositive()
                dismiss()
            }
        })

        parent.findViewById<View>(R.id.doc_take_image).setOnClickListener(object : View.OnClickListener{
            @Instrumented
            override fun onClick(view: View?) {
                VdsAgent.onClick(this, view)
                // Same order as the gallery option: callback first, then dismiss.
                listener?.onNegative()
                dismiss()
            }
        })

        // A white fill with 4dp corners, converted to pixels for the current screen.
        setRoundedBackground(parent,Color.parseColor("#ffffff"),dpToPx(4,context).toFloat())
    }
}
