package pelritec.shimo.Document

import pelritec.shimo.model.MentionUser

interface BridgeListener {
    fun showMessage(title: String, message: String)

    fun onCommentPosted(commentID: String, threadID: String, type: String)

    /**
     * A selection is reported as guid, content, start and end offsets, an isHead flag and an id.
     */
    fun reportSelection(guid: String, content: String, start: Int, end: Int, isHead: Boolean, id: String)

    fun setSelectionEnabled(guid: String, enable: Boolean)

    fun updateComments(users: ArrayList<MentionUser>, comments: ArrayList<MentionUser>)

    fun onCommentCountChanged(count: Int)

    fun onDataLoaded(data: HashMap<String, Any>)

    /**
     * The callback is passed as a String name, not as a ValueCallback.
     */
    fun evaluateScript(script: String, callback: String)

    fun reload()

    fun scrollToAnchor(anchor: String)
}
