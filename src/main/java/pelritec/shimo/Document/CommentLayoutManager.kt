/*
 * A vertical LinearLayoutManager that sets its RecyclerView's height to the sum of the last four
 * items' heights, capped at 250 dp, and reports that height to CommentManager under its position.
 * itemCount and position come from the constructor, not from the adapter. Vertical scrolling can
 * be switched off through setVerticalScrollEnabled.
 */
package pelritec.shimo.Document

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import pelritec.shimo.Core.hash.Logger
import pelritec.shimo.Core.hash.dpToPx
import pelritec.shimo.Core.model.CommentManager

/**
 * @description 评论滑动布局
 */
class CommentLayoutManager(private val ctx: Context, private val itemCount: Int,
                           private val position: Int) : LinearLayoutManager(ctx) {
    private val maxHeight : Int = dpToPx(250, ctx)

    private var verticalScrollEnabled = true

    override fun onMeasure(recycler: RecyclerView.Recycler?, state: RecyclerView.State?, widthSpec: Int, heightSpec: Int) {
        if (recycler == null) {
            super.onMeasure(recycler, state, widthSpec, heightSpec)
        } else {
            var width = 0
            var height = 0
            // 只测量最后四条
            val start = if (itemCount > 4) itemCount - 4 else 0

            (start..itemCount - 1).forEach {
                // Examples of the measured range: itemCount 6 measures items 2 to 5, itemCount 3
                // measures items 0 to 2, and itemCount 0 measures nothing, which gives a size of
                // 0x0.
                try {
                    val view = recycler.getViewForPosition(it)
                    if (view != null) {
                        measureChild(view, widthSpec, heightSpec)
                        // The width comes from the spec's size, not from the child, so every
                        // measured child gives the same width.
                        width = View.MeasureSpec.getSize(widthSpec)
                        val measuredHeight = view.measuredHeight
                        height += measuredHeight
                        Logger.error("recycler $it index item height", measuredHeight.toString())
                    }
                } catch (e: IndexOutOfBoundsException) {
                    // A position the recycler cannot supply throws here, and the default measure
                    // runs instead. The summed height still overrides that measure at the end.
                    super.onMeasure(recycler, state, widthSpec, heightSpec)
                }
            }
            Logger.error("recycler height", "$height max height = $maxHeight count = $itemCount recycler = $recycler")
            height = if (height > maxHeight) maxHeight else height
            // The capped height is passed to setCommentOffset with this manager's position before it is
            // applied.
            CommentManager.getInstance().setCommentOffset(position, height)
            setMeasuredDimension(width, height)
        }
    }

    fun setVerticalScrollEnabled(enabled: Boolean) {
        verticalScrollEnabled = enabled
    }

    override fun canScrollVertically(): Boolean {
        return super.canScrollVertically() && verticalScrollEnabled
    }
}
