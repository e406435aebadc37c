/*
 * A ViewPager with a scrollEnable switch. Only the two touch hooks check the switch.
 * canScrollHorizontally still returns ViewPager's own answer, so parent views may still see the
 * pager as scrollable while paging is off.
 */
package pelritec.shimo.Document

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent

class CommentPager(ctx: Context, attributeSet: AttributeSet) : ViewPager(ctx, attributeSet) {
    var scrollEnable = true

    /**
     * The overrides delegate to ViewPager; while scrollEnable is false the pager takes no swipes.
     */
    override fun canScrollHorizontally(direction: Int): Boolean {
        return super.canScrollHorizontally(direction)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        return scrollEnable && super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        return scrollEnable && super.onTouchEvent(ev)
    }
}
