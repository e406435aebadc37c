/*
 * Holds the icon and name views of one mention row, found once when the holder is made so that
 * every bind can reuse them.
 */
package pelritec.shimo.Document.adapter

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import pelritec.shimo.shimowendang.R

class AtViewHolder(view: View) :RecyclerView.ViewHolder(view) {

    val iconView: ImageView = view.findViewById(R.id.at_icon_imageView)
    val nameView: TextView = view.findViewById(R.id.at_name_textView)
}
