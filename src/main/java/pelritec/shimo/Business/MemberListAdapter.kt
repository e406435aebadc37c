/*
 * Binds a list of MemberInfo entries into RecyclerView rows: each row shows an avatar, name, email
 * and role label, and forwards clicks and long clicks to an optional ItemActionListener.
 * onCreateViewHolder delegates to createMemberViewHolder, and onBindViewHolder casts every holder
 * to MemberViewHolder before bindMember fills it, so the adapter serves a single row type. The
 * caller sets members and listener directly, and a null members list shows as an empty list.
 */
package pelritec.shimo.Business

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import pelritec.shimo.Core.hash.loadUserLogo
import pelritec.shimo.model.MemberInfo
import pelritec.shimo.shimowendang.R
import com.growingio.android.sdk.agent.VdsAgent
import com.growingio.android.sdk.instrumentation.Instrumented

/**
 * Lists members using MemberInfo fields: avatar, name, email and teamRole.
 */
class MemberListAdapter constructor(private val context: Context, private val inflater: LayoutInflater) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Rows are read straight from this list, and the default setter does not notify the adapter,
     * so the caller must do so after replacing or changing it.
     */
    var members: ArrayList<MemberInfo>? = null
    var listener: ItemActionListener? = null

    override fun getItemCount(): Int {
        return if (members != null) {
            members!!.size
        } else {
            0
        }
    }

    fun createMemberViewHolder(parent: ViewGroup?, viewType: Int): MemberViewHolder {
        // parent and viewType are unused, so every row inflates item_member_info.
        val itemView = inflater.inflate(R.layout.item_member_info, null)
        return MemberViewHolder(itemView)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return createMemberViewHolder(parent, viewType)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindMember(holder as MemberViewHolder, position)
    }

    fun bindMember(holder: MemberViewHolder, position: Int) {
        // A null list gives a null member, so every text below falls back to an empty string and
        // the role label is cleared.
        val member = members?.get(position)
        // Resetting to the placeholder before loadUserLogo keeps a recycled row from keeping the
        // previous member's image if no new one is set.
        holder.avatarView.setImageResource(R.mipmap.item_cooperate_icon)
        val avatar = member?.avatar ?: ""
        holder.avatarView.loadUserLogo(avatar, context)

        val name = member?.name ?: ""
        holder.nameView.text = name
        val email = member?.email ?: ""
        holder.emailView.text = email
        // Only these three roles have a label. Any other value, or null, clears it.
        when (member?.teamRole) {
            "member" -> {
                holder.roleView.text = "成员"
            }
            "admin" -> {
                holder.roleView.text = "管理员"
            }
            "creator" -> {
                holder.roleView.text = "企业创建者"
            }
            else -> {
                holder.roleView.text = ""
            }
        }
        holder.itemView.setOnClickListener(object : View.OnClickListener {
            @Instrumented
            override fun onClick(v: View?) {
                VdsAgent.onClick(this, v)
                // position is the value captured when this row was bound, not looked up at click
                // time.
                listener?.onItemClick(position)
            }
        })
        holder.itemView.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(v: View?): Boolean {
                listener?.onItemLongClick(position)
                // Returning true consumes the long press, so no click follows it.
                return true
            }
        })
    }
}
