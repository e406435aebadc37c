/*
 * Holds one mention target. parse always sets name and id, then guid or avatar depending on isDoc,
 * and the other field stays "". JSONException is not caught here, so one bad entry aborts the
 * caller's whole list.
 */
package pelritec.shimo.model

import pelritec.shimo.Core.hash.resolveStaticUrl
import org.json.JSONObject

class MentionUser(val isDoc: Boolean) {

    var name = ""
        private set
    var id = 0
        private set
    var guid = ""
        private set
    var avatar = ""
        private set

    // Document mentions carry a guid, user mentions carry an avatar
    fun parse(atJson: JSONObject): MentionUser {
        name = atJson.getString("name")
        id = atJson.getInt("id")
        if (isDoc) {
            guid = atJson.getString("guid")
        } else {
            avatar = resolveStaticUrl(atJson.getString("avatar"))
        }
        return this
    }
}
