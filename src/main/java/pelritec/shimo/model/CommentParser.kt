/*
 * Turns a comments payload into shared state on the CommentManager singleton. parseComments pulls
 * out the guid list, the current guid and the nested comment arrays. It stores the grouped
 * comments and then the guid list, and parseGuids also sets the manager's index to the position of
 * the current guid. Missing keys throw JSONException to the caller, because nothing here catches
 * it.
 */
package pelritec.shimo.model

import pelritec.shimo.Core.hash.Logger
import pelritec.shimo.Core.model.CommentManager
import org.json.JSONArray
import org.json.JSONObject

class CommentParser {

    fun parseComments(commentJson: JSONObject): Int {
        val guidsJson = commentJson.getJSONArray("guids")
        val current = commentJson.getString("current")
        val commentsJson = commentJson.getJSONArray("comments")
        CommentManager.factory.getInstance().commentGroups = parseCommentGroups(commentsJson)
        CommentManager.factory.getInstance().commentGuids = parseGuids(guidsJson, current)
        Logger.info("comments json", commentsJson.toString())
        Logger.info("comment guids", guidsJson.toString())
        Logger.info("comment current", current)
        // This is the number of guids, not of comments.
        return guidsJson.length()
    }

    fun parseCommentGroups(commentsJson: JSONArray): ArrayList<ArrayList<Comment>> {
        val commentCollection = ArrayList<ArrayList<Comment>>()
        // Keeps the nesting, so outer element i becomes group i and every inner element must be a
        // JSON object.
        for (i in 0..(commentsJson.length() - 1)) {
            val commentJson = commentsJson.getJSONArray(i)
            val size = commentJson.length()
            Logger.info("current comment count", size.toString())
            val commentGroup = ArrayList<Comment>()
            for (j in 0..(size - 1)) {
                commentGroup.add(Comment().parseComment(commentJson.getJSONObject(j)))
            }
            commentCollection.add(commentGroup)
        }
        return commentCollection
    }

    fun parseGuids(guidsJson: JSONArray, current: String): ArrayList<String> {
        val guids = ArrayList<String>()
        for (i in 0..(guidsJson.length() - 1)) {
            val guidJson = guidsJson.getString(i)
            // For example, guids ["a","b"] with current "b" set index to 1. A guid listed twice
            // leaves the last match, and no match leaves index unchanged.
            if (guidJson.contentEquals(current)) {
                CommentManager.factory.getInstance().index = i
                Logger.info("comments current index", i.toString())
            }
            guids.add(guidJson)
        }
        return guids
    }
}
