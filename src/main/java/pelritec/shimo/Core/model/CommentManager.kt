/*
 * Process-wide singleton that holds the comment cards and builds the form parameters for new
 * comments and replies. commentGroups and commentGuids are parallel lists indexed by card
 * position, so they must be replaced together. Out-of-range positions never throw: lookups fall
 * back to empty lists, empty strings, 0 or null.
 */
package pelritec.shimo.Core.model

import pelritec.shimo.model.Comment
import com.loopj.android.http.RequestParams
import org.json.JSONObject

/**
 * The comment cards of the open document, as the page last reported them: one group of comments
 * and one guid per card, the card to show first, and the measured height of each card.
 */
class CommentManager private constructor() {
    var commentGroups = ArrayList<ArrayList<Comment>>()
    var commentGuids = ArrayList<String>()
    /**
     * The page's current card; -1 while there is none.
     */
    var index = -1
    /**
     * Keyed by card position, so the heights no longer match if the cards are reordered; clear
     * drops them all.
     */
    private val cardHeights = HashMap<Int, Int>()

    val groupCount: Int
        get() = commentGroups.size

    fun getComments(pos: Int): List<Comment> = commentGroups.getOrNull(pos) ?: emptyList()

    fun getCommentGuid(pos: Int): String = commentGuids.getOrNull(pos) ?: ""

    /**
     * Keeps the measured height of card pos; getCommentOffset gives it back, 0 until measured.
     */
    fun setCommentOffset(pos: Int, height: Int) {
        cardHeights[pos] = height
    }

    fun getCommentOffset(pos: Int): Int = cardHeights[pos] ?: 0

    /**
     * For example "2/5" for the second of five cards.
     */
    fun getPageLabel(pos: Int): String = "${pos + 1}/$groupCount"

    fun clear() {
        // New lists are assigned rather than cleared, so a caller still holding an old list keeps
        // its contents.
        commentGroups = ArrayList()
        commentGuids = ArrayList()
        index = -1
        cardHeights.clear()
    }

    /**
     * A reply goes to the selection of card index; null when there is no such card.
     */
    fun buildReplyParams(index: Int, text: String, docGuid: String): RequestParams? {
        val guid = commentGuids.getOrNull(index) ?: return null
        // The selection title comes from the card's first comment, or is empty if the card has
        // none.
        val title = getComments(index).firstOrNull()?.selectionTitle ?: ""
        return buildCommentParams(guid, title, docGuid, text)
    }

    fun buildCommentParams(guid: String, title: String, docGuid: String, text: String): RequestParams {
        val params = RequestParams()
        params.put("selection_guid", guid)
        params.put("selection_title", title)
        params.put("target_guid", docGuid)
        params.put("content", text)
        return params
    }

    /**
     * Adds the comment that /api/comment/create returned under "data" to card index.
     */
    fun addCommentFromJson(index: Int, json: String) {
        val group = commentGroups.getOrNull(index) ?: return
        val comment = Comment()
        // Throws JSONException if json has no data object. When index is out of range, nothing is
        // parsed.
        comment.parseCreate(JSONObject(json).getJSONObject("data"))
        group.add(comment)
    }

    companion object factory {
        /**
         * Created eagerly when the companion is initialized.
         */
        private val instance = CommentManager()

        fun getInstance(): CommentManager = instance
    }
}
