/*
 * Shows a preview of an image file whose path comes in the launching intent, and lets the user
 * cancel, save it to the camera album, or open a share dialog. One lazily read path is shared by
 * the preview, the save action, the share dialog and onDestroy, which deletes the file, so the
 * file lasts only as long as this screen. The share dialog's callback raises a cancelable loading
 * hud, and onPause takes it down again.
 */
package pelritec.shimo.Share

import android.graphics.BitmapFactory
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import pelritec.shimo.Core.view.Hud
import pelritec.shimo.Core.hash.CameraAlbumHelper
import pelritec.shimo.Core.hash.Logger
import pelritec.shimo.Core.hash.showToast
import pelritec.shimo.shimowendang.BaseAppCompatActivity
import pelritec.shimo.shimowendang.R
import java.io.File

class ShareExportActivity : BaseAppCompatActivity() {

    private var previewImage: ImageView? = null
    private var cancelButton: TextView? = null
    private var saveButton: TextView? = null
    private var shareButton: TextView? = null

    private val source = "shareExport"

    /**
     * Built on the first share tap. Its callback shows the hud only when it is not already
     * visible, so repeated callbacks never stack huds.
     */
    private val mExportShareDialog by lazy {
        ExportImageDialog(this,mFilePath,{
            if (!mExportLoadingDialog.isShowing) {
                mExportLoadingDialog.showMessageCancelable("分享中",true)
            }
        })
    }

    private val mExportLoadingDialog by lazy {
        Hud(this)
    }

    /**
     * Read once from the INTENT_KEY_FILE_NAME extra; every later use gets this same path.
     */
    private val mFilePath by lazy {
        intent.getStringExtra(INTENT_KEY_FILE_NAME)
    }


    companion object {
        const val INTENT_KEY_FILE_NAME = "intent_key_file_name"
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_share_export)

        previewImage = findViewById(R.id.imageView) as ImageView
        cancelButton = findViewById(R.id.share_export_cancel) as TextView
        saveButton = findViewById(R.id.share_export_save) as TextView
        shareButton = findViewById(R.id.share_export_share) as TextView

        cancelButton?.setOnClickListener {
            finish()
        }

        saveButton?.setOnClickListener {
            Logger.info(source,"save")
            // The toast follows as soon as this call returns.
            CameraAlbumHelper.saveToCameraAlbum(this, File(mFilePath))
            showToast(this,"保存成功")
        }

        shareButton?.setOnClickListener {
            Logger.info(source,"share")
            if (!mExportShareDialog.isShowing) {
                mExportShareDialog.showAtBottom()
            }
        }

        // Decodes the file once, during onCreate; the preview is not refreshed later.
        previewImage?.setImageBitmap(BitmapFactory.decodeFile(mFilePath))

    }



    override fun onDestroy() {
        super.onDestroy()
        // The file is removed when the screen is destroyed, so anything still reading the path
        // after this finds no file.
        File(mFilePath).delete()
    }

    override fun onPause() {
        super.onPause()

        // Hides the loading hud whenever the screen leaves the foreground, so it is not still
        // showing when the user comes back.
        if (mExportLoadingDialog.isShowing) {
            mExportLoadingDialog.dismiss()
        }
    }



}
