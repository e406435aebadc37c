/*
 * Feeds a RecyclerView of contacts from one of two lists: the assigned recent contacts while
 * showRecent is true, otherwise the private search results. getItemCount and getContact both
 * switch on showRecent, so the mode must stay the same between counting and binding. Each bound
 * row wires its select marker to report the contact's id through listener. For recent contacts, it
 * asks the shared ContactSearch instance whether to hide that marker for excluded ids.
 */
package pelritec.shimo.Share

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import pelritec.shimo.Core.hash.loadCooperateIcon
import pelritec.shimo.Core.model.ContactSearch
import pelritec.shimo.model.Contact
import pelritec.shimo.shimowendang.R

class CooperateContactAdapter(private val inflater: LayoutInflater) : RecyclerView.Adapter<ContactViewHolder>() {
    var listener: ContactSelectListener? = null
    var contacts: ArrayList<Contact>? = null
    private val searchContacts = ArrayList<Contact>()
    private var emailInviteMode = false
    private var inviteHint: String? = null
    private var showRecent = true
    /**
     * Shared singleton; SharedActivity.loadMembers fills its excludedIds with the file's current
     * members.
     */
    private val dataManager = ContactSearch.getInstance()

    override fun getItemCount(): Int {
        if (showRecent) {
            // A null contacts list counts as empty, so no rows are bound before the list is
            // assigned.
            return contacts?.size ?: 0
        } else {
            // a single email-invite row when the search found nobody
            if (emailInviteMode && searchContacts.size == 0) return 1
            return searchContacts.size
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ContactViewHolder {
        return ContactViewHolder(inflater.inflate(R.layout.item_cooperate_add_info, parent, false))
    }

    override fun onBindViewHolder(holder: ContactViewHolder, position: Int) {
        if (emailInviteMode) {
            holder.nameView.text = "邮件邀请"
            holder.emailView.text = inviteHint
            holder.avatarView.loadCooperateIcon("")
        }
        val contact = this.getContact(position)
        holder.nameView.text = contact.name
        holder.emailView.text = contact.email
        holder.avatarView.setImageResource(R.mipmap.item_cooperate_icon)
        holder.avatarView.loadCooperateIcon(contact!!.avatar)

        // Excluded ids get an invisible select button. In search mode every row has it.
        holder.selectedView.visibility = View.VISIBLE
        if (showRecent) {
            if (dataManager.isExcluded(contact.id)) {
                holder.selectedView.visibility = View.INVISIBLE
            } else {
                holder.selectedView.visibility = View.VISIBLE
            }
        }
        // The click handler reads the position back from this tag to look up the contact's level.
        holder.selectedView.tag = position
        holder.selectedView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val position = v!!.tag as Int
                // Only KIND_CONTACT changes the marker, to the cancel icon; the other kinds leave
                // it unchanged before the listener is told.
                when (getContact(position).level) {
                    Contact.KIND_DEFAULT -> {
                    }
                    Contact.KIND_CONTACT -> {
                        holder.selectedView.setImageResource(R.mipmap.add_cooperate_icon_cancel)
                    }
                    Contact.KIND_SHARED -> {
                    }
                }
                if (listener != null) listener!!.onContactSelected(contact.id, null)
            }
        })

    }

    fun getContact(position: Int): Contact {
        // Throws if showRecent is true and contacts is null, or if position is past the end of the
        // active list.
        return if (showRecent) contacts!![position] else searchContacts[position]
    }


}
