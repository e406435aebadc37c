/*
 * Receives share-list button taps: a contact id, or -1 with an e-mail.
 */
package pelritec.shimo.Share.adapter

interface OnContactClickListener {
	fun onContactAction(contactId: Int, email: String?)
}
