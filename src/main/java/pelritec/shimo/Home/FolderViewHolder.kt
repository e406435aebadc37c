/*
 * Holds the title, icon and arrow views of a folder row, found once when the holder is made; the
 * row is set long-clickable at construction.
 */
package pelritec.shimo.Home

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import pelritec.shimo.shimowendang.R

class FolderViewHolder(view : View):RecyclerView.ViewHolder(view){
    init {
        itemView.isLongClickable = true
    }
    val titleView: TextView = itemView.findViewById(R.id.home_title_textView)
    val iconView: ImageView = itemView.findViewById(R.id.home_icon_imageView)
    val arrowView: ImageView = itemView.findViewById(R.id.folder_arrow_image)
}
