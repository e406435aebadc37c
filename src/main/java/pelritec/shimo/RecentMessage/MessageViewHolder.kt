package pelritec.shimo.RecentMessage

import android.widget.ImageView
import android.widget.TextView

/**
 * Row view cache, filled once at inflation and stored in the row's tag.
 */
class MessageViewHolder {
    var nameView: TextView?=null

    var dateView: TextView?=null

    var contentView: TextView?=null

    var readTipView: ImageView?=null
}
