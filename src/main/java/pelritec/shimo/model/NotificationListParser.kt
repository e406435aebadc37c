/*
 * Fills a caller's list from "data.notifications" and reports whether any entry is unread.
 */
package pelritec.shimo.model

import org.json.JSONException
import org.json.JSONObject

class NotificationListParser(jsonString: String) {
    private val root: JSONObject

    init {
        root = JSONObject(jsonString)
    }

    fun parseNotifications(items: ArrayList<Notification>): Boolean {
        // Cleared first, so after a JSON error the list holds only the entries parsed before it;
        // entries whose parse returns null are skipped.
        items.clear()
        var unread = false
        try {
            val data = root.getJSONObject("data")
            val notifications = data.getJSONArray("notifications")
            for (i in 0..notifications.length() - 1) {
                val jsonObject = notifications.getJSONObject(i)
                val notification = Notification().parse(jsonObject)
                if (notification != null) {
                    items.add(notification)
                    if (!unread && !notification.read) {
                        unread = true
                    }
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return unread
    }
}
