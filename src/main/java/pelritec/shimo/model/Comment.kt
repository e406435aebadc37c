/*
 * Holds one comment on a selection, filled in place from server JSON by one of two parse methods.
 * parseComment reads a comment as the server lists it, including author, online and current flags.
 * parseCreate takes the author's name, avatar and id from AppSettings, because the JSON describes
 * a comment the user just posted. Both catch JSONException and log it, so fields set before a
 * missing required key keep their new values and later ones keep their old ones.
 */
package pelritec.shimo.model

import android.text.Html
import pelritec.shimo.Core.hash.Logger
import pelritec.shimo.Core.hash.parseServerDate
import pelritec.shimo.shimowendang.AppSettings
import org.json.JSONException
import org.json.JSONObject
import java.util.Date

class Comment {

    /**
     * Private and written only by the parse methods; optInt gives 0 when the key is absent.
     */
    private var targetId = 0
    private var targetType = 0
    var userId = 0
        private set
    var name = ""
        private set
    var avatar = ""
        private set
    var commentGuid = ""
        private set
    var selectionGuid = ""
        private set
    var selectionTitle = ""
        private set
    var targetGuid = ""
        private set
    var createdAt: Date? = null
        private set
    var online = false
        private set
    var type = ""
        private set
    var remark = ""
        private set
    var sending = ""
        private set
    var deleted = false
        private set
    var current = false
        private set
    var content = ""
        private set

    // Restores escaped '<' before stripping the HTML markup
    private fun unescapeContent(content: String): String {
        // For example, "u003Cb>hi" becomes "<b>hi", and fromHtml then drops the tag, leaving "hi"
        // once toString discards the styling.
        return Html.fromHtml(content.replace("u003C", "<")).toString()
    }

    // Builds a comment just created by the current user
    fun parseCreate(createJson: JSONObject) {
        try {
            Logger.info("comment json", createJson.toString())
            avatar = AppSettings.getAvatar()
            name = AppSettings.getUserName()
            // A missing required key here ends parsing, so content, createdAt and the later fields
            // keep their previous values.
            commentGuid = createJson.getString("comment_guid")
            selectionGuid = createJson.getString("selection_guid")
            selectionTitle = createJson.getString("selection_title")
            targetGuid = createJson.getString("target_guid")
            content = unescapeContent(createJson.optString("content"))
            createdAt = parseServerDate(createJson.getString("created_at"))
            // Only 1 marks the comment deleted; any other number, or no key at all, gives false.
            deleted = createJson.optInt("is_delete") == 1
            // Always true here, since the author is the local user.
            online = true
            targetId = createJson.optInt("target_id")
            targetType = createJson.optInt("target_type")
            // toInt needs the stored id to be a decimal string, and the catch below handles only
            // JSONException.
            userId = AppSettings.getUserId().toInt()
        } catch (e: JSONException) {
            Logger.error("comment json error", e.toString())
        }
    }

    /**
     * Returns this even after a failed parse, so the caller can get a partly filled comment.
     */
    fun parseComment(commentJson: JSONObject): Comment {
        try {
            Logger.info("comment json", commentJson.toString())
            avatar = commentJson.getString("avatar")
            name = commentJson.getString("name")
            commentGuid = commentJson.getString("comment_guid")
            selectionGuid = commentJson.getString("selection_guid")
            selectionTitle = commentJson.getString("selection_title")
            // Unlike parseCreate, target_guid is optional here and stays "" when absent.
            if (commentJson.has("target_guid")) {
                targetGuid = commentJson.getString("target_guid")
            }
            content = unescapeContent(commentJson.optString("content"))
            createdAt = parseServerDate(commentJson.getString("created_at"))
            deleted = commentJson.optInt("is_delete") == 1
            online = commentJson.getBoolean("online")
            targetId = commentJson.optInt("target_id")
            targetType = commentJson.optInt("target_type")
            userId = commentJson.getInt("user_id")
            current = commentJson.getBoolean("is_current")
            type = commentJson.getString("type")
            sending = commentJson.getString("sending")
        } catch (e: JSONException) {
            Logger.error("comment json error", e.toString())
        }
        return this
    }
}
