package pelritec.shimo.Document

import pelritec.shimo.model.MentionUser

interface BridgeListener {
    fun openImage(src: String, guid: String)

    fun onAjaxResponse(guid: String, response: String, error: String)

    /**
     * A selected cell: its value, position text, row, column, a double-click flag and the action.
     */
    fun selectCell(cellValue: String, stringifyPosition: String, row: Int, col: Int, isDoubleClick: Boolean, action: String)

    fun openLink(link: String, isInternal: Boolean)

    fun showMentions(users: ArrayList<MentionUser>, docs: ArrayList<MentionUser>)

    fun showComments(count: Int)

    fun updateFormatStatus(status: HashMap<String, Any>)

    /**
     * Opens the editor for a new comment on the selection with this title and guid.
     */
    fun openNewComment(title: String, guid: String)

    fun hideMentions()

    fun updateSaveStatus(status: String)
}
