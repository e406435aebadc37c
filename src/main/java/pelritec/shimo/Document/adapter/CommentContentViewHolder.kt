/*
 * Holder for one comment row. Its views start as null and CommentCardAdapter assigns them right
 * after inflation, so binding checks them for null.
 */
package pelritec.shimo.Document.adapter

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView

class CommentContentViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    public var userNameView: TextView? = null
    public var dateView: TextView? = null
    public var contentView: TextView? = null
    public var avatarView: ImageView? = null
}
