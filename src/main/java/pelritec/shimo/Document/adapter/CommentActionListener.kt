/*
 * Callback a comment card uses to ask its host to open the comment editor.
 */
package pelritec.shimo.Document.adapter

interface CommentActionListener {
    fun openCommentEditor()
}
