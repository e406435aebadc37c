/*
 * Feeds a share list that shows either recent contacts or search results, switched by recentMode.
 * Each row has an action button whose click goes to the OnContactClickListener. A normal row sends
 * the contact's id with a null e-mail. When inviteEnabled is set, rows become an e-mail invite
 * that sends -1 with searchKeyword. In recent mode, contacts that the shared ContactSearch
 * instance reports as excluded show a hint instead of the button.
 */
package pelritec.shimo.Share.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import pelritec.shimo.Core.hash.loadPlainImage
import pelritec.shimo.Core.model.ContactSearch
import pelritec.shimo.model.Contact
import pelritec.shimo.shimowendang.R

import com.growingio.android.sdk.agent.VdsAgent
import com.growingio.android.sdk.instrumentation.Instrumented

class RecentContactAdapter(private val mInflater: LayoutInflater, clickListener: OnContactClickListener) : BaseAdapter() {
	/**
	 * May stay null, which shows no rows in recent mode.
	 */
	var recentContacts: ArrayList<Contact>? = null
	var recentMode = true
	val searchContacts = ArrayList<Contact>()
	var searchKeyword: String? = null
	/**
	 * When true, every row is drawn as the e-mail invite, whatever its position.
	 */
	var inviteEnabled = false
	private val memberChecker: ContactSearch

	init {
		memberChecker = ContactSearch.getInstance()
	}

	val clickHandler = clickListener

	fun getContact(position: Int): Contact {
		// In recent mode recentContacts must be set, or the !! throws.
		return if (recentMode) {
			recentContacts!![position]
		} else {
			searchContacts[position]
		}
	}

	override fun getCount(): Int {
		if (recentMode) {
			return if (recentContacts != null) recentContacts!!.size else 0
		} else {
			// in invite mode an empty search still shows the e-mail invite row
			return if (inviteEnabled && searchContacts.size == 0) 1 else searchContacts.size
		}
	}

	override fun getItem(position: Int): Any {
		return getContact(position)
	}

	override fun getItemId(position: Int): Long {
		return position.toLong()
	}

	override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
		var convertView = convertView
		var holder: InviteViewHolder
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_share_add, null)
			holder = InviteViewHolder()
			holder.titleView = convertView.findViewById<TextView>(R.id.share_member_name_textView)
			holder.subtitleView = convertView.findViewById<TextView>(R.id.share_member_email_textView)
			holder.iconView = convertView.findViewById<ImageView>(R.id.share_member_photo_imageView)
			holder.actionButton = convertView.findViewById<Button>(R.id.add_contact_button)
			holder.hintView = convertView.findViewById<TextView>(R.id.added_textView)
			convertView.tag = holder
		} else {
			holder = convertView.tag as InviteViewHolder
		}
		// A recycled row may come from an excluded contact: every row starts with the add button.
		holder.hintView?.visibility = View.INVISIBLE
		holder.actionButton?.visibility = View.VISIBLE
		// This is checked before getContact, so the single invite row on an empty search never
		// indexes searchContacts.
		if (inviteEnabled) {
			if (holder.titleView != null) {
				holder.titleView!!.text = "邮件邀请"
			}
			if (holder.subtitleView != null) {
				holder.subtitleView!!.text = searchKeyword
			}
			if (holder.iconView != null) {
				holder.iconView!!.loadPlainImage("")
			}
			if (holder.actionButton != null) {
				// searchKeyword is read when the button is clicked, not when the row is bound, and
				// -1 marks an invite rather than a contact id.
				holder.actionButton!!.setOnClickListener(object : View.OnClickListener {
					@Instrumented
					override fun onClick(view: View?) {
						VdsAgent.onClick(this, view)
						clickHandler.onContactAction(-1, searchKeyword)
					}
				})
			}
		} else {
			val contact = getContact(position)
			if (holder.titleView != null) {
				holder.titleView!!.text = contact.name
			}
			if (holder.subtitleView != null) {
				holder.subtitleView!!.text = contact.email
			}
			if (holder.iconView != null) {
				holder.iconView!!.loadPlainImage(contact.avatar)
			}
			// Exclusion is checked only in recent mode; search rows keep the visible button set
			// above.
			if (recentMode) {
				if (memberChecker.isExcluded(contact.id)) {
					if (holder.hintView != null) {
						holder.hintView!!.visibility = View.VISIBLE
					}
					if (holder.actionButton != null) {
						holder.actionButton!!.visibility = View.INVISIBLE
					}
				} else {
					if (holder.hintView != null) {
						holder.hintView!!.visibility = View.INVISIBLE
					}
					if (holder.actionButton != null) {
						holder.actionButton!!.visibility = View.VISIBLE
					}
				}
			}
			if (holder.actionButton != null) {
				// The listener is rebound on every call, so a recycled row reports the contact
				// captured here for its current position.
				holder.actionButton!!.setOnClickListener(object : View.OnClickListener {
					@Instrumented
					override fun onClick(view: View?) {
						VdsAgent.onClick(this, view)
						clickHandler.onContactAction(contact.id, null)
					}
				})
			}
		}
		// convertView is non-null here because it was either inflated or recycled above.
		return convertView!!
	}
}
