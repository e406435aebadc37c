/*
 * Holds one contact row's avatar, selection marker, name and email views, looked up once by id so
 * binding code can set them without searching the layout again, and marks the row long-clickable
 * at construction.
 */
package pelritec.shimo.Share

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import pelritec.shimo.shimowendang.R

class ContactViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    init {
        itemView.isLongClickable = true
    }

    public val avatarView: ImageView = view.findViewById(R.id.cooperate_add_user_imageView)
    public val selectedView: ImageView = view.findViewById(R.id.cooperate_add_user_selected)
    public val nameView: TextView = view.findViewById(R.id.cooperate_add_user_name_textView)
    public val emailView: TextView = view.findViewById(R.id.cooperate_add_email_textView)
}
