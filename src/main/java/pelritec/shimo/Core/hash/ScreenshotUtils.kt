/*
 * Draws a WebView into an ARGB_8888 bitmap and saves it as a quality-100 JPEG under
 * StoragePaths.rootDir with the given file name. It returns true only when the file was written.
 * Below API 23 the bitmap size comes from the view width and the scaled content height. From API
 * 23 the view is first measured without limits and then drawn at that measured size.
 */
package pelritec.shimo.Core.hash

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Build
import android.view.View
import android.webkit.WebView
import java.io.File
import java.io.FileOutputStream

class ScreenshotUtils {

    companion object {
        //通过WebView截屏
        fun captureWebView(context: Context, webView: WebView?, fileName: String): Boolean {
            if (webView == null) {
                return false
            }
            val bitmap: Bitmap
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                // A view that has not been laid out has width 0, so the screen width is used
                // instead. A zero scaled height falls back to 3000 px; otherwise contentHeight
                // 1200 at scale 2.0 gives a height of 2400.
                val width = if (webView.width == 0) getScreenWidthPx(context) else webView.width
                val scale = webView.scale
                val height = if ((webView.contentHeight * scale).toInt() == 0) 3000 else (scale * webView.contentHeight).toInt()
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                webView.draw(canvas)
            } else {
                // UNSPECIFIED specs put no parent bound on the measured size, and layout applies
                // that size before the view draws.
                webView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
                webView.layout(0, 0, webView.measuredWidth, webView.measuredHeight)
                webView.isDrawingCacheEnabled = true
                webView.buildDrawingCache()
                // Bitmap.createBitmap throws on a zero width or height, so an empty measure
                // returns false before the bitmap is created.
                if (webView.measuredHeight == 0 || webView.measuredWidth == 0) {
                    return false
                }
                bitmap = Bitmap.createBitmap(webView.measuredWidth,webView.measuredHeight, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                val paint = Paint()
                canvas.drawBitmap(bitmap, 0f, bitmap.height.toFloat(), paint)
                webView.draw(canvas)
            }
            var fos: FileOutputStream? = null
            try {
                val path = StoragePaths.rootDir + File.separator + fileName
                val file = File(path)
                // A file of the same name is replaced. The finally block closes the stream on both
                // the success path and the failure path.
                if(file.exists()){
                    file.delete()
                }
                file.createNewFile()
                fos = FileOutputStream(file)
                //将bitmap对象写入本地路径中
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)
            } catch (e: Exception) {
                return false
            }finally {
                fos?.close()
            }
            return true
        }

    }

}
