/*
 * Feeds a ListView of recent notifications, one row per entry in messages. getView inflates a row
 * layout only when no recycled view is offered. It stores a MessageViewHolder in the view's tag so
 * later binds skip the findViewById lookups. Each bind fills the file name, relative date, the
 * user and message text, and an unread marker.
 */
package pelritec.shimo.RecentMessage

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import pelritec.shimo.Core.hash.formatRelativeTime
import pelritec.shimo.model.Notification
import pelritec.shimo.shimowendang.R
import java.util.ArrayList

class RecentMessageAdapter(private val inflater: LayoutInflater) :BaseAdapter(){

    /**
     * Callers fill this list directly; count, item lookup and binding all read it, so positions
     * index straight into it.
     */
    val messages = ArrayList<Notification>()

    fun getMessage(position: Int) = messages[position]

    override fun getCount(): Int {
        return messages.size
    }

    override fun getItem(position: Int): Any {
        return getMessage(position)
    }

    override fun getItemId(position: Int): Long {
        // The row id is just its position, so ids change when the list is reordered.
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
        var view: View? = null
        val viewHolder: MessageViewHolder
        val message = getMessage(position)

        if (convertView == null) {
            viewHolder = MessageViewHolder()

            // Inflated with a null root, so the layout's own root layout parameters are not
            // applied from a parent.
            view = inflater.inflate(R.layout.item_recent_message, null)
            viewHolder.nameView =
                    view?.findViewById<View>(R.id.recent_message_name_textView) as TextView
            viewHolder.dateView =
                    view?.findViewById<View>(R.id.recent_message_date_textView) as TextView
            viewHolder.contentView =
                    view?.findViewById<View>(R.id.recent_message_content_textView) as TextView
            viewHolder.readTipView =
                    view?.findViewById<View>(R.id.recent_message_read_tip_imageView) as ImageView

            view?.tag = viewHolder

        } else {
            view = convertView
            // A recycled view always carries the holder set on it when it was first inflated.
            viewHolder = convertView.tag as MessageViewHolder
        }

        // bind 数据
        viewHolder.nameView?.text = message.fileName
        val date = message.createdAt
        // Empty when the notification has no creation time or when formatting returns null.
        viewHolder.dateView?.text = if (date == null) "" else formatRelativeTime(date) ?: ""
        viewHolder.contentView?.text = "${message.userName} ${message.message}"
        // INVISIBLE rather than GONE keeps the marker's space, so read and unread rows stay
        // aligned.
        viewHolder.readTipView?.visibility = if (message.read) View.INVISIBLE else View.VISIBLE

        return view
    }
}
