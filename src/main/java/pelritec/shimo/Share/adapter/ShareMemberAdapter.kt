/*
 * Shows a read-only list of Contact entries from the public members list, one row each with name,
 * email and avatar. Owners get a marker appended to their displayed name. getView reuses rows
 * through a MemberViewHolder kept in the view tag.
 */
package pelritec.shimo.Share.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import pelritec.shimo.Core.hash.loadUserPhoto
import pelritec.shimo.Core.hash.Logger
import pelritec.shimo.model.Contact
import pelritec.shimo.shimowendang.R

/**
 * Adapter to show share member
 */
class ShareMemberAdapter(private val inflater: LayoutInflater) : BaseAdapter() {

    /**
     * Callers assign or edit this directly; nothing here calls notifyDataSetChanged, so whoever
     * changes it has to.
     */
    var members: ArrayList<Contact> = ArrayList()

    fun getMember(position: Int): Contact {
        return members[position]
    }

    override fun getCount(): Int {
        return members.size
    }

    override fun getItem(position: Int): Any {
        return getMember(position)
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view: View
        val holder : MemberViewHolder
        if (convertView == null) {
            view = inflater.inflate(R.layout.item_share_member, null)
            holder = MemberViewHolder().apply {
                nameView = view.findViewById<TextView>(R.id.share_member_name_textView)
                emailView = view.findViewById<TextView>(R.id.share_member_email_textView)
                photoView = view.findViewById<ImageView>(R.id.share_member_photo_imageView)
            }
            view.tag = holder
        } else {
            view = convertView
            holder = convertView.tag as MemberViewHolder
        }

        val member = getMember(position)
        var name = member.name
        // The suffix changes only the displayed text; name is a local String, so member.name stays
        // untouched.
        if (member.owner) name += " (管理员)"
        holder.nameView?.text = name
        holder.emailView?.text = member.email
        // Logs the avatar value each time a row binds.
        Logger.debug("share member avatar", member.avatar)
        holder.photoView?.let { it.loadUserPhoto(member.avatar) }

        return view
    }
}
