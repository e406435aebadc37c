/*
 * Binds an optional list of MemberInfo into member rows and forwards taps and long presses to
 * listener by position. A null members list gives zero rows. Each bind resets the avatar to a
 * placeholder before loading the member's logo. It marks the creator by appending a suffix to the
 * name and hides the authority text.
 */
package pelritec.shimo.Share

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import pelritec.shimo.Core.hash.loadUserLogo
import pelritec.shimo.model.MemberInfo
import pelritec.shimo.shimowendang.R

/**
 * Each row is a MemberInfo: its name, its email line and its avatar.
 */
class MemberAdapter(private val context: Context, private val inflater: LayoutInflater) : RecyclerView.Adapter<MemberViewHolder>() {
    var members: ArrayList<MemberInfo>? = null
    var listener: MemberActionListener? = null

    override fun getItemCount(): Int {
        return members?.size ?: 0
    }


    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): MemberViewHolder? {
        val itemView = inflater.inflate(R.layout.item_member_info, null)
        return MemberViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: MemberViewHolder, position: Int) {
        val member: MemberInfo? = members?.get(position)

        // Placeholder first, so a recycled row starts from the default icon rather than the last
        // member's avatar.
        holder.avatarImageView.setImageResource(R.mipmap.item_cooperate_icon)
        holder.avatarImageView.loadUserLogo(member?.avatar ?: "",context)
        if (member?.isCreator == true) {
            holder.userNameTextView.text = member.name + "(创建者)"
        } else {
            holder.userNameTextView.text = member?.name
        }
        holder.emailTextView.text = member?.email
        holder.authorityTextView.visibility = View.GONE

        // The position is captured at bind time, and the listener receives that bound value.
        holder.itemView.setOnClickListener {
            if (listener != null) listener!!.onMemberClick(position)
        }
        holder.itemView.setOnLongClickListener {
            if (listener != null) listener!!.onMemberLongClick(position)
            // Returning true consumes the long press, so no plain click follows it.
            true
        }

    }

}
