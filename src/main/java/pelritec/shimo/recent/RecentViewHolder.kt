/*
 * Holds the icon, title, folder arrow and divider views of one recent-file row, which
 * RecentAdapter fills in onBindViewHolder. The row is made clickable and long-clickable so the
 * adapter's listeners receive both gestures.
 */
package pelritec.shimo.recent

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import pelritec.shimo.shimowendang.R

/**
 * 最近文件列表item的ViewHolder
 */
class RecentViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    var iconView: ImageView
    var titleView: TextView
    var arrowView: ImageView
    var dividerView: View

    init {
        iconView = view.findViewById(R.id.home_icon_imageView)
        titleView = view.findViewById(R.id.home_title_textView)
        arrowView = view.findViewById(R.id.folder_arrow_image)
        dividerView = view.findViewById(R.id.setting_item_divider_view)
        itemView.isClickable = true
        itemView.isLongClickable = true
    }
}
