package pelritec.shimo.Business

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import pelritec.shimo.shimowendang.R

/**
 * Views are looked up once per row. Each id must exist in item_member_info, or the lookup throws.
 */
class MemberViewHolder constructor(view: View) : RecyclerView.ViewHolder(view) {
    val avatarView: ImageView
    val nameView: TextView
    val emailView: TextView
    val roleView: TextView

    init {
        avatarView = view.findViewById<ImageView>(R.id.member_user_imageView)
        nameView = view.findViewById<TextView>(R.id.member_user_name_textView)
        emailView = view.findViewById<TextView>(R.id.member_email_textView)
        roleView =  view.findViewById<TextView>(R.id.member_authority_textView)

        // Long presses are forwarded by MemberListAdapter to onItemLongClick.
        itemView.isLongClickable = true
    }
}
