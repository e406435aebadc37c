/*
 * Backs a selectable contact list. setContacts loads contactList, and toggleSelection flips a
 * contact's hidden flag, which here means selected. Each flip also moves the contact within
 * contactList, so the selected contacts fill the first selectedCount slots and getSelectedContacts
 * can return that prefix. search switches reads between the full list and a filtered searchList,
 * after first deselecting everyone. When a valid email key matches no one, search offers a single
 * email-invite entry. getCount, getContact and getView read whichever list is active.
 */
package pelritec.shimo.Share.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import pelritec.shimo.Core.hash.EmailValidator
import pelritec.shimo.Core.hash.loadUserPhoto
import pelritec.shimo.model.TeamMember
import pelritec.shimo.shimowendang.R

/**
 * Adapter for invite member contact
 */
class ShareContactAdapter(private val inflater: LayoutInflater) : BaseAdapter() {

    /**
     * Full contact list, reordered so that the selected entries sit in front of the unselected
     * ones.
     */
    private val contactList: ArrayList<TeamMember> = ArrayList()
    private val searchList: ArrayList<TeamMember> = ArrayList()
    /**
     * Length of the selected prefix of contactList; it changes only through selectContact and
     * deselectContact.
     */
    var selectedCount: Int = 0
        private set
    private var searchMode: Boolean = false
    private var searchKey: String = ""

    fun getContact(position: Int): TeamMember {
        return if (searchMode) searchList[position] else contactList[position]
    }

    /**
     * Moves the item to index 0, so the newest selection is on top. For example, with selected [B,
     * A], selecting C gives [C, B, A, ...] and a count of 3.
     */
    fun selectContact(item: TeamMember) {
        item.hidden = true
        selectedCount++
        contactList.remove(item)
        contactList.add(0, item)
    }

    /**
     * Decrements the count first, then reinserts the item at that index, just after the remaining
     * selected block. For example, [C, B, A, D, E] with a count of 3: deselecting B removes it to
     * give [C, A, D, E], then inserts it at 2 to give [C, A, B, D, E].
     */
    fun deselectContact(item: TeamMember) {
        item.hidden = false
        selectedCount--
        contactList.remove(item)
        contactList.add(selectedCount, item)
    }

    fun search(key: String) {
        // Take the selected contacts before deselecting, since deselecting reorders the list
        (0..selectedCount - 1).map { contactList[it] }.forEach { deselectContact(it) }
        searchList.clear()

        // An empty key leaves search mode, so getCount and getContact read contactList again.
        if (key.isEmpty()) {
            searchMode = false
            searchKey = ""
        } else {
            searchMode = true
            searchKey = key
            // Case-sensitive substring tests on pinyin name, email or name; matches keep
            // contactList's order and are the same objects.
            searchList.addAll(contactList.filter {
                it.namePinyin.contains(key) ||
                        it.email.contains(key) ||
                        it.name.contains(key)
            })

            // Adds a placeholder entry carrying the key as its email, only when the key is a valid
            // address and nothing matched; it lives only in searchList.
            if (EmailValidator.isValidEmailAddress(key) && searchList.isEmpty()) {
                val inviteItem = TeamMember().apply {
                    name = "邮件邀请"
                    email = key
                    avatar = ""
                    active = true
                }
                searchList.add(inviteItem)
            }
        }
        notifyDataSetChanged()
    }

    /**
     * Copies the entries of list into contactList; selectedCount and the search state are left as
     * they are.
     */
    fun setContacts(list: ArrayList<TeamMember>) {
        contactList.clear()
        contactList.addAll(list)
        notifyDataSetChanged()
    }

    fun getSelectedContacts(): List<TeamMember> {
        // Relies on the first selectedCount entries of contactList being the selected ones, in
        // search mode too; subList returns a view, not a copy.
        return contactList.subList(0, selectedCount)
    }

    /**
     * The position indexes the active list, so in search mode the item comes from searchList while
     * the reordering happens in contactList.
     */
    fun toggleSelection(position: Int) {
        val item = getContact(position)
        if (item.hidden)
            deselectContact(item)
        else selectContact(item)
        notifyDataSetChanged()
    }

    override fun getCount(): Int {
        return if (searchMode) searchList.size else contactList.size
    }

    override fun getItem(position: Int): Any {
        return getContact(position)
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Reuses convertView and the ContactViewHolder in its tag; otherwise it inflates a row and
     * stores a new holder in the tag, which the reuse branch casts back.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
        var view: View
        val holder : ContactViewHolder
        if (convertView == null) {
            view = inflater.inflate(R.layout.item_shimo_contact, null)
            holder = ContactViewHolder().apply {
                nameView = view.findViewById<TextView>(R.id.share_member_name_textView)
                emailView = view.findViewById<TextView>(R.id.share_member_email_textView)
                photoView = view.findViewById<ImageView>(R.id.share_member_photo_imageView)
                selectView = view.findViewById<ImageView>(R.id.item_shimo_contact_select_image)
                lineView = view.findViewById<View>(R.id.v_line)
                parentView = view.findViewById<View>(R.id.item_parent)
            }
            view.tag = holder
        } else {
            view = convertView
            holder = convertView.tag as ContactViewHolder
        }

        val contact = getContact(position)

        holder.nameView?.text = contact.name
        holder.emailView?.text = contact.email
        holder.photoView?.let { it.loadUserPhoto(contact.avatar) }

        // A selected row gets the cancel icon and the cooperative background. Its divider shows
        // only when a next row exists and is unselected, marking the end of the selected block.
        // With two selected rows, only position 1 shows the line.
        if (contact.hidden) {
            holder.selectView?.setImageResource(R.mipmap.add_cooperate_icon_cancel)
            if (position < count-1 && !getContact(position+1).hidden) {
                holder.lineView?.visibility = View.VISIBLE
            } else {
                holder.lineView?.visibility = View.INVISIBLE
            }
            holder.parentView?.setBackgroundResource(R.drawable.selector_cooperative_list_item_click)
        } else {
            holder.selectView?.setImageResource(R.mipmap.add_cooperate_icon_def)
            holder.lineView?.visibility = View.INVISIBLE
            holder.parentView?.setBackgroundResource(R.drawable.selector_list_item_click)
        }

        return view
    }
}
