/*
 * Holds the date label of a recent-list group header and turns off click and long-click on the
 * row, so headers take no touch actions.
 */
package pelritec.shimo.recent

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import pelritec.shimo.shimowendang.R

/**
 * 最近文件列表头视图的ViewHolder
 */
class RecentHeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    private var headerParent: RelativeLayout
    var dateView: TextView

    init {
        headerParent = view.findViewById(R.id.rl_header_parent)
        dateView = view.findViewById(R.id.tv_date)
        itemView.isClickable = false
        itemView.isLongClickable = false
    }
}
