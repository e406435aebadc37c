/*
 * Converts between px and dp using the display density from the given context's resources. It also
 * reads screen size and status bar height, and sets rounded backgrounds. Results depend on the
 * current configuration, so they change with orientation.
 */
package pelritec.shimo.Core.hash

import android.app.Activity
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.View

/**
 * Convert px to density-independent pixels
 * @param px values in px
 * @return dp values
 */
fun pxToDp(px: Int, ctx: Context): Int {
    val scale = ctx.resources.displayMetrics.density
    // Adding 0.5 before truncating rounds positive values, e.g. 100 px at density 1.5 gives 66.67
    // + 0.5, which becomes 67.
    return (px / scale + 0.5f).toInt()
}

/**
 * Convert dp to px
 * @param dp values in dp
 * @return px values
 */
fun dpToPx(dp: Int, ctx: Context): Int {
    val scale = ctx.resources.displayMetrics.density
    // For example, 3 dp at density 1.5 gives 4.5 + 0.5, which becomes 5.
    return (dp * scale + 0.5f).toInt()
}

/**
 * Get screen width in dp.
 * @param activity we need an activity to get Context
 * @return dp value of width
 */
fun getScreenWidthDp(activity: Activity): Int {
    // Takes the width in px from the activity's metrics and converts it with the same rounding as
    // pxToDp.
    return pxToDp(getScreenWidthPx(activity), activity)
}

/**
 * The width in the current orientation.
 */
fun getScreenWidthPx(ctx: Context): Int {
    return ctx.resources.displayMetrics.widthPixels
}

fun getScreenHeightPx(ctx: Context): Int {
    // Like the width, this follows the current orientation.
    return ctx.resources.displayMetrics.heightPixels
}

/**
 * Set a rounded background, must be called in UI thread.
 * @param view which view to set
 * @param color background color
 * @param radius rounded corner radius
 */
fun setRoundedBackground(view: View, color: Int, radius: Float) {
    // A new drawable on each call replaces any existing background, including a ripple or an
    // image.
    val roundDrawable = GradientDrawable()
    // radius is in px; pass the output of dpToPx for a radius in dp.
    roundDrawable.cornerRadius = radius
    roundDrawable.setColor(color)
    view.background = roundDrawable
}

/**
 * Get status bar height in px.
 */
fun getStatusBarHeight(context: Context): Int {
    // getIdentifier returns 0 when the dimen is absent, and getDimensionPixelSize(0) then throws
    // Resources.NotFoundException.
    val resourceId = context.resources.getIdentifier("status_bar_height", "dimen", "android")
    return context.resources.getDimensionPixelSize(resourceId)
}
