/*
 * Holds one notification read from a JSON entry that wraps a "notification" object, which has
 * nested "file" and "user" objects, alongside an "is_read" flag. parse fills the receiver in place
 * and returns it, so callers write Notification().parse(json) and keep only a non-null result.
 */
package pelritec.shimo.model

import android.text.Html
import pelritec.shimo.Core.hash.parseServerDate
import org.json.JSONException
import org.json.JSONObject
import java.util.Date

class Notification : Object() {
    var id: Int = 0
    var userId: Int = 0
    var createdAt: Date? = null
    var updatedAt: Date? = null
    var message: String = ""
    var link: String = ""
    var targetId: Int = 0
    var targetType: Int = 0
    var read: Boolean = false
    var folder: Int = 0
    var fileGuid: String = ""
        get
    var fileName: String = ""
        get
    var fileType: Int = 0
        get
    var userName: String = ""
        get
    var avatarUrl: String = ""
        get

    /**
     * Any missing or mistyped field returns null, but fields assigned before the failure stay set
     * on this object.
     */
    fun parse(json: JSONObject): Notification? {
        try {
            val notification = json.getJSONObject("notification")
            val file = notification.getJSONObject("file")
            val user = notification.getJSONObject("user")
            // Decodes HTML to plain text, so "a&amp;b" becomes "a&b".
            this.fileName = Html.fromHtml(file.getString("name")).toString()
            this.avatarUrl = user.getString("avatar")
            this.targetId = notification.getInt("target_id")
            this.targetType = notification.getInt("target_type")
            this.createdAt = parseServerDate(notification.getString("created_at"))
            this.updatedAt = parseServerDate(notification.getString("updated_at"))
            this.id = notification.getInt("id")
            this.link = notification.getString("link")
            // Taken from the outer entry, not the nested notification; only the value 1 counts as
            // read.
            this.read = json.getInt("is_read") == 1
            this.userId = notification.getInt("user_id")
            this.userName = user.getString("name")
            this.fileGuid = file.getString("guid")
            this.fileType = file.getInt("type")
            this.folder = file.getInt("is_folder")
            this.message = notification.getString("msg")
        } catch (e: JSONException) {
            e.printStackTrace()
            return null
        }

        return this
    }
}
