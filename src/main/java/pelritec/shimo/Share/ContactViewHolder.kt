package pelritec.shimo.Share

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import pelritec.shimo.shimowendang.R

/**
 * Finds the four row views once, so binding does not repeat findViewById.
 */
class ContactViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    init {
        itemView.isLongClickable = true
    }

    public val avatarView = view.findViewById<View>(R.id.cooperate_add_user_imageView) as ImageView
    public val selectedView = view.findViewById<View>(R.id.cooperate_add_user_selected) as ImageView
    public val nameView = view.findViewById<View>(R.id.cooperate_add_user_name_textView) as TextView
    public val emailView = view.findViewById<View>(R.id.cooperate_add_email_textView) as TextView
}
