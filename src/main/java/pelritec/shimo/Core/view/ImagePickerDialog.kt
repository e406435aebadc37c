/*
 * Bottom-sheet picker that offers camera, gallery or cancel and reports the first two to a
 * PhotoSourceListener. display() sets the slide animation and the bottom, full-width placement
 * before show(). onCreate overwrites the three buttons' labels, so the layout's own texts are
 * replaced.
 */
package pelritec.shimo.Core.view

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.Button
import pelritec.shimo.Setting.PhotoSourceListener
import pelritec.shimo.shimowendang.R
import com.growingio.android.sdk.agent.VdsAgent
import com.growingio.android.sdk.instrumentation.Instrumented

class ImagePickerDialog(context: Context) : Dialog(context, R.style.dialog_theme), View.OnClickListener {

    /**
     * Optional; when null, the camera and gallery buttons just dismiss the sheet.
     */
    var listener: PhotoSourceListener? = null

    fun display() {
        configureWindow()
        setCanceledOnTouchOutside(true)
        show()
    }

    /**
     * Offsets x and y of 0 pin the sheet to the edge given by the gravity.
     */
    fun configureWindow() {
        window.setWindowAnimations(R.style.shareDialogWindowAnim)
        val localLayoutParams = window.attributes
        localLayoutParams.x = 0
        localLayoutParams.y = 0
        // bottom, full width
        localLayoutParams.gravity = Gravity.BOTTOM or Gravity.FILL_HORIZONTAL
        window.attributes = localLayoutParams

    }

    @Instrumented
    override fun onClick(v: View?) {
        VdsAgent.onClick(this, v)
        // Each branch dismisses before calling the listener, so the sheet is already closing when
        // camera or gallery handling starts.
        when(v?.id) {
            R.id.setting_sheet_top_button -> {
                dismiss()
                listener?.onCameraClick()
            }
            R.id.setting_sheet_middle_button -> {
                dismiss()
                listener?.onGalleryClick()
            }
            R.id.setting_sheet_last_button -> {
                dismiss()
            }
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_dialog_sheet)
        val cameraButton = findViewById<Button>(R.id.setting_sheet_top_button)
        cameraButton.setOnClickListener(this)
        // The three labels read take photo, choose from phone album and cancel.
        cameraButton.setText("拍照")

        val galleryButton = findViewById<Button>(R.id.setting_sheet_middle_button)
        galleryButton.setOnClickListener(this)
        galleryButton.setText("从手机相册选择")

        val cancelButton = findViewById<Button>(R.id.setting_sheet_last_button)
        cancelButton.setOnClickListener(this)
        cancelButton.setText("取消")
    }
}
