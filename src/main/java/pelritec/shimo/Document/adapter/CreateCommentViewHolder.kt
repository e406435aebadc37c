/*
 * Holder for the create-comment row. CommentCardAdapter assigns its button after inflating the
 * layout.
 */
package pelritec.shimo.Document.adapter

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button

class CreateCommentViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    public var button: Button? = null
}
