/*
 * Callback a contact row uses to report a selected id and email.
 */
package pelritec.shimo.Share

interface ContactSelectListener {
    fun onContactSelected(id: Int, email: String?)
}
