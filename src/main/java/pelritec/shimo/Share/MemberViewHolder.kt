/*
 * Holds the four views of a member list row, looked up once when the holder is built so that
 * binding code can reuse them without searching the row again.
 */
package pelritec.shimo.Share

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import pelritec.shimo.shimowendang.R

class MemberViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    val avatarImageView: ImageView

    val userNameTextView: TextView

    val emailTextView: TextView

    val authorityTextView: TextView

    init{
        avatarImageView = view.findViewById<ImageView>(R.id.member_user_imageView)
        userNameTextView = view.findViewById<TextView>(R.id.member_user_name_textView)
        emailTextView = view.findViewById<TextView>(R.id.member_email_textView)
        authorityTextView = view.findViewById<TextView>(R.id.member_authority_textView)
        // Makes the whole row accept long presses.
        itemView.isLongClickable = true
    }
}
