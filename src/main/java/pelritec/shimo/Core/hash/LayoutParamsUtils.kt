/*
 * Extensions that change a view's height or bottom margin on its existing LayoutParams and then
 * assign them back, because the assignment is what makes the view request a new layout. Only
 * RelativeLayout and LinearLayout params are handled; any other params type, or null params,
 * leaves the view unchanged.
 */
package pelritec.shimo.Core.hash

import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout

// 布局LayoutParams处理工具

fun View.setHeight(height: Int) {
    val layoutParams = this.layoutParams
    when (layoutParams) {
        is RelativeLayout.LayoutParams -> {
            layoutParams.height = height
            this.layoutParams = layoutParams
        }
        is LinearLayout.LayoutParams -> {
            layoutParams.height = height
            this.layoutParams = layoutParams
        }
    }
}

fun View.setBottomMargin(bottomMargin: Int) {
    val layoutParams = this.layoutParams
    when (layoutParams) {
        is RelativeLayout.LayoutParams -> {
            layoutParams.bottomMargin = bottomMargin
            this.layoutParams = layoutParams
        }
        is LinearLayout.LayoutParams -> {
            layoutParams.bottomMargin = bottomMargin
            this.layoutParams = layoutParams
        }
    }
}
