/*
 * Exercises ShareExportActivity with a real JPEG: it shows the image named in its intent, copies
 * it into the camera folder, shares it through ExportImageDialog to QQ or mail, and deletes it
 * once the screen is destroyed. The class extends no base test case, so no sign-in or seeded state
 * is involved.
 */
package pelritec.shimo.Share

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.view.View
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import pelritec.shimo.Core.share.QqShare
import pelritec.shimo.shimowendang.R
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ShareExportTest {

    @Test
    fun exportedImageShowsSavesSharesAndGoesWhenTheScreenCloses() {
        val app = RuntimeEnvironment.getApplication()
        val image = File(app.cacheDir, "g1.jpg")
        // Writes a 20 by 30 bitmap as a JPEG at quality 90; use closes the stream even if compress
        // throws.
        image.outputStream().use { Bitmap.createBitmap(20, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // as DocumentActivity's export builds it
        val intent = Intent(app, ShareExportActivity::class.java).putExtra(ShareExportActivity.INTENT_KEY_FILE_NAME, image.path)
        val controller = Robolectric.buildActivity(ShareExportActivity::class.java, intent).setup()
        val screen = controller.get()
        assertNotNull((screen.findViewById(R.id.imageView) as ImageView).drawable)

        screen.findViewById(R.id.share_export_save).performClick()
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast())
        // Saving copies the file into DCIM/camera under the same name and confirms with a toast.
        assertTrue(File(Environment.getExternalStorageDirectory(), "DCIM/camera/g1.jpg").isFile)

        screen.findViewById(R.id.share_export_share).performClick()
        val sheet = ShadowDialog.getLatestDialog() as ExportImageDialog
        sheet.findViewById<View>(R.id.ll_qq_parent).performClick()
        val chooser = shadowOf(screen).nextStartedActivity
        // QQ goes through a chooser wrapping an intent with the QQ package and the file's URI as
        // the stream.
        val qq = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(QqShare.QQ_PACKAGE, qq.`package`)
        assertEquals(Uri.fromFile(image), qq.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        // Picking a target dismisses the sheet.
        assertFalse(sheet.isShowing)

        screen.findViewById(R.id.share_export_share).performClick()
        // The second share reuses the sheet reference taken from the first.
        sheet.findViewById<View>(R.id.ll_email_parent).performClick()
        // Mail is started directly, as an image/jpeg send of the same file.
        val mail = shadowOf(screen).nextStartedActivity
        assertEquals("image/jpeg", mail.type)
        assertEquals(Uri.fromFile(image), mail.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))

        screen.findViewById(R.id.share_export_cancel).performClick()
        assertTrue(screen.isFinishing)
        controller.pause().stop().destroy()
        // The image is removed only on destroy, so the check follows the full pause, stop and
        // destroy after cancel.
        assertFalse(image.exists())
    }
}
