/*
 * Glide bitmap transformation that centre-crops a bitmap to a square of its shorter side and
 * paints that square as an anti-aliased circle onto an ARGB_8888 bitmap, taken from the pool or
 * newly created. transform ignores the requested output size and passes straight to cropToCircle.
 */
package pelritec.shimo.Core.hash

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation

class CircleCropTransformation : BitmapTransformation {

    constructor(ctx: Context) : super(ctx)

    /**
     * The class name is the cache key, so all instances count as the same transformation.
     */
    override fun getId(): String {
        return javaClass.name
    }

    override fun transform(pool: BitmapPool?, source: Bitmap?, outWidth: Int, outHeight: Int): Bitmap? {
        return cropToCircle(pool, source)
    }

    private fun cropToCircle(pool: BitmapPool?, source: Bitmap?): Bitmap? {
        if (source == null) {
            return null
        }
        val originalWidth = source.width
        val originalHeight = source.height
        val min = Math.min(originalWidth, originalHeight)
        // Centres the square: a 400x300 source gives min 300 and offsets x 50, y 0.
        val squared = Bitmap.createBitmap(source,
                (originalWidth - min) / 2,
                (originalHeight - min) / 2,
                min,
                min)

        var cropped: Bitmap? = null
        if (pool != null) {
            // Reuses a pooled bitmap of the square's size when one exists; otherwise a new one is
            // created below.
            cropped = pool.get(min, min, Bitmap.Config.ARGB_8888)
        }
        if (cropped == null) {
            cropped = Bitmap.createBitmap(min, min, Bitmap.Config.ARGB_8888)
        }

        val canvas = Canvas(cropped!!)
        val paint = Paint()
        // The shader maps the square one-to-one onto the output, so the circle drawn with it shows
        // the square's pixels.
        paint.shader = BitmapShader(squared, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        paint.isAntiAlias = true
        // Centre and radius are both half the side, so the circle touches all four edges.
        val radius = (min / 2).toFloat()
        canvas.drawCircle(radius, radius, radius, paint)
        return cropped
    }
}
