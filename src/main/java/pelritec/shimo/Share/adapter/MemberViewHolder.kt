/*
 * Caches a member row's name, email and photo views for ShareMemberAdapter's row reuse.
 */
package pelritec.shimo.Share.adapter

import android.widget.ImageView
import android.widget.TextView

class MemberViewHolder {
    var nameView: TextView? = null
    var emailView: TextView? = null
    var photoView: ImageView? = null
}
