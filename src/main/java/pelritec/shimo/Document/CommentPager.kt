package pelritec.shimo.Document

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent

class CommentPager(ctx: Context, attributeSet: AttributeSet) : ViewPager(ctx, attributeSet) {
    var scrollEnable = true

    /**
     * All three overrides delegate to ViewPager unchanged, so paging works as in a plain
     * ViewPager.
     */
    override fun canScrollHorizontally(direction: Int): Boolean {
        return super.canScrollHorizontally(direction)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        return super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        return super.onTouchEvent(ev)
    }
}
