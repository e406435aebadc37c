/*
 * Callbacks reporting a tap or a long press on a member row by adapter position.
 */
package pelritec.shimo.Share

interface MemberActionListener {
    fun onMemberClick(position: Int)
    fun onMemberLongClick(position: Int)
}
