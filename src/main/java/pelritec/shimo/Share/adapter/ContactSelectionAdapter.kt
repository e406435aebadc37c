/*
 * Backs a contact picker list in which chosen contacts sit above a header row and the rest sit
 * below it. One list holds both groups, chosen contacts first, and selectedCount marks the split.
 * Adapter positions include the header, so positions after it are shifted by one when mapped to
 * list indices. Toggling moves a contact across the split, and getView draws the header or a
 * contact row with an add or remove icon depending on its side.
 */
package pelritec.shimo.Share.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import pelritec.shimo.Core.hash.loadUserPhoto
import pelritec.shimo.model.Contact
import pelritec.shimo.shimowendang.R

class ContactSelectionAdapter(private val inflater: LayoutInflater) : BaseAdapter() {
	/**
	 * Indices below selectedCount hold selected contacts; the rest hold unselected ones.
	 */
	val contactList = ArrayList<Contact>()
	var selectedCount = 0
		private set

	fun getSelectedContacts(): List<Contact> {
		// With selectedCount 0 the range 0..-1 is empty, so this returns an empty list.
		return contactList.slice(0..selectedCount - 1)
	}

	override fun getViewTypeCount(): Int {
		return 2
	}

	override fun getItemViewType(position: Int): Int {
		// The header is type 0 and contacts are type 1, so a recycled view passed in for a contact
		// position is always a contact row.
		if (position == selectedCount) {
			return 0
		} else {
			return 1
		}
	}

	/**
	 * Takes an adapter position, not a list index; neither branch calls notifyDataSetChanged, so
	 * the caller must refresh the list.
	 */
	fun toggleSelection(position: Int) {
		if (position < selectedCount) {
			deselectContact(position)
		} else {
			selectContact(position)
		}
	}

	fun addContacts(contacts: List<Contact>) {
		contactList.addAll(contacts)
		// Resets the split to 0, so every contact in the list counts as unselected, including ones
		// added earlier.
		selectedCount = 0
		this.notifyDataSetChanged()
	}

	fun selectContact(position: Int) {
		// Example: list [A,B,C] with selectedCount 1 gives positions A, header, B, C; position 3
		// takes index 2 (C) and inserts it at 1, giving [A,C,B] with count 2.
		val contact = contactList[position - 1]
		contactList.removeAt(position - 1)
		contactList.add(selectedCount, contact)
		selectedCount++
	}

	fun deselectContact(position: Int) {
		val contact = contactList[position]
		contactList.removeAt(position)
		// The contact goes back to the first unselected slot: from [A,C,B] with count 2,
		// deselecting position 0 (A) gives [C,A,B] with count 1.
		contactList.add(selectedCount - 1, contact)
		selectedCount--
	}

	fun getContactAt(position: Int): Contact {
		// Positions before the header map directly; positions after it drop one to skip the header
		// row.
		return contactList[if (position > selectedCount) position - 1 else position]
	}

	override fun getCount(): Int {
		// one extra row for the section header
		return contactList.size + 1
	}

	override fun getItem(position: Int): Any {
		return getContactAt(position)
	}

	override fun getItemId(position: Int): Long {
		return position.toLong()
	}

	override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
		var convertView = convertView
		var holder: SMContactViewHolder
		if (position == selectedCount) {
			// The header is inflated fresh on every call rather than reusing convertView.
			convertView = inflater.inflate(R.layout.item_share_selection_header, null)
			val sectionHeader = convertView.findViewById<TextView>(R.id.list_view_section_header_textView)
			sectionHeader.text = "石墨联系人"
		} else {
			val contact = getContactAt(position)
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_shimo_contact, null)
				holder = SMContactViewHolder()
				holder.nameTextView = convertView.findViewById<TextView>(R.id.share_member_name_textView)
				holder.emailTextView = convertView.findViewById<TextView>(R.id.share_member_email_textView)
				holder.photoImageView = convertView.findViewById<ImageView>(R.id.share_member_photo_imageView)
				holder.selectImageView = convertView.findViewById<ImageView>(R.id.item_shimo_contact_select_image)
				convertView.tag = holder
			} else {
				holder = convertView.tag as SMContactViewHolder
			}
			if (holder.nameTextView != null) {
				holder.nameTextView!!.text = contact.name
			}
			if (holder.emailTextView != null) {
				holder.emailTextView!!.text = contact.email
			}
			if (holder.photoImageView != null) {
				holder.photoImageView!!.loadUserPhoto(contact.avatar)
			}
			// Rows below the header are unselected and get the add icon; rows above it get the
			// remove icon.
			if (position > selectedCount) {
				if (holder.selectImageView != null) {
					holder.selectImageView!!.setImageResource(R.drawable.add_sm_contact_icon)
				}
			} else {
				if (holder.selectImageView != null) {
					holder.selectImageView!!.setImageResource(R.drawable.remove_sm_contact_icon)
				}
			}
		}
		return convertView
	}
}
