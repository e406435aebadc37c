/*
 * Lists the comments of one card, taken from CommentManager by card index, followed by a row with
 * a create-comment button. The comments are copied into an array once at construction, so later
 * changes in CommentManager are not seen here. getItemViewType gives type 1 to the position just
 * past the last comment, onCreateViewHolder builds the matching holder and finds its views, and
 * onBindViewHolder fills in either the comment text or the button. Tapping the button hides it and
 * passes control to the listener.
 */
package pelritec.shimo.Document.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import pelritec.shimo.Core.hash.loadUserPhoto
import pelritec.shimo.Core.hash.Logger
import pelritec.shimo.Core.hash.formatRelativeTime
import pelritec.shimo.Core.model.CommentManager
import pelritec.shimo.model.Comment
import pelritec.shimo.shimowendang.R

class CommentCardAdapter(private val inflater: LayoutInflater,
                         private val cardIndex: Int,
                         val listener: CommentActionListener)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val comments : Array<Comment>
    private val commentCount: Int
    private var expanded: Boolean = false

    init {
        comments = CommentManager.getInstance().getComments(cardIndex).toTypedArray()
        commentCount = comments.size
    }

    // Unless expanded with several comments, one extra row holds the create-comment button
    override fun getItemCount(): Int {
        // With 3 comments and expanded set, there are 3 rows, and otherwise there are 4, the last
        // being the button row. With 0 comments there is still 1 row.
        return if(expanded && (commentCount > 1)) {
            commentCount
        } else {
            commentCount + 1
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        Logger.debug("guan", "bindviewholder  position:"+position)
        // Positions below commentCount are comments. The casts are soft, so a holder of the wrong
        // type leaves the row unfilled instead of throwing.
        if(position < commentCount) {
            val commentHolder = holder as? CommentContentViewHolder
            val comment = comments[position]
            commentHolder?.userNameView?.text = comment.name
            commentHolder?.dateView?.text = comment.createdAt?.let { formatRelativeTime(it) }
            commentHolder?.contentView?.text = comment.content

            if(commentHolder != null && commentHolder.avatarView!=null) {
                commentHolder!!.avatarView!!.loadUserPhoto(comment.avatar)
            }
        } else {
            val createHolder = holder as? CreateCommentViewHolder
            createHolder?.button?.visibility = View.VISIBLE
            createHolder?.button?.setOnClickListener {
                Logger.info("create btn", "click")
                // The button hides itself before the editor opens and shows again only when its
                // row is bound again.
                createHolder?.button?.visibility = View.INVISIBLE
                listener.openCommentEditor()
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Only the position equal to commentCount, for example 3 when there are three comments,
        // gets type 1.
        return if(position == commentCount) { 1 } else { 0 }
    }

    override fun onCreateViewHolder(parent: ViewGroup?, type: Int): RecyclerView.ViewHolder? {
        var holder: RecyclerView.ViewHolder

        if(type == 0) {
            val view = inflater.inflate(R.layout.item_comment_content, parent, false)
            holder = CommentContentViewHolder(view)
            holder.avatarView = view.findViewById(R.id.comment_user_imageView)
            holder.contentView = view.findViewById(R.id.comment_content_textView)
            holder.dateView = view.findViewById(R.id.comment_date_textView)
            holder.userNameView = view.findViewById(R.id.comment_user_name_textView)

        } else {
            val view = inflater.inflate(R.layout.item_create_comment, parent, false)
            holder = CreateCommentViewHolder(view)
            holder.button = view.findViewById(R.id.create_comment_button)
        }
        return holder
    }
}
