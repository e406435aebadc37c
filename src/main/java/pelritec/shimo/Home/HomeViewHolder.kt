/*
 * Holds the title and icon views of an item_home row, looked up once at construction so
 * HomeAdapter's binding reuses them.
 */
package pelritec.shimo.Home

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import pelritec.shimo.shimowendang.R

class HomeViewHolder(view:View):RecyclerView.ViewHolder(view){
    val titleView:TextView = view.findViewById(R.id.home_title_textView)
    val iconView:ImageView = view.findViewById(R.id.home_icon_imageView)
}
