package pelritec.shimo.model

import pelritec.shimo.Core.hash.resolveStaticUrl
import org.json.JSONArray
import org.json.JSONObject

/**
 * Members store their data in inherited FileInfo fields. Id goes in pageCount, avatar in owner, name in title,
 * status in version and email in path.
 */
open class TeamMember : FileInfo() {
    var fromSearch: Boolean = false
    var namePinyin: String = ""
    var active: Boolean = false

    /**
     * Equality depends only on id. A member from search and one from the team list with the same
     * id compare equal in contains or remove.
     */
    override fun equals(other: Any?): Boolean {
        return other != null && other is TeamMember && this.pageCount == other.pageCount
    }

    companion object {
        /**
         * Expects a bare JSON array. Missing keys become 0 or "" through opt* calls. An empty
         * string gives an empty list. Malformed input stops parsing and returns the members read
         * so far.
         */
        fun parseMembers(strJson: String): ArrayList<TeamMember> {
            val members = ArrayList<TeamMember>()
            if (strJson.isNotEmpty()) {
                try {
                    val json = JSONArray(strJson)
                    for (i in 0..json.length() - 1) {
                        val item = json.getJSONObject(i)
                        val member = TeamMember()
                        member.pageCount = item.optInt("id")
                        // The avatar is stored as received. Search results pass it through
                        // resolveStaticUrl instead.
                        member.owner = item.optString("avatar")
                        member.title = item.optString("name")
                        member.version = item.optInt("status")
                        member.path = item.optString("email")
                        member.icon = item.optString("team_role")
                        member.sortOrder = item.optInt("team_id")
                        member.description = item.optString("last_visit")
                        member.namePinyin = item.optString("name_pinyin")
                        member.fromSearch = false
                        members += member
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
            return members
        }

        /**
         * Expects an object with a "data" array. The team_role, team_id and last_visit fields are
         * not read, so icon, sortOrder and description keep their defaults. fromSearch marks these
         * entries.
         */
        fun parseSearchResults(strJson: String): ArrayList<TeamMember> {
            val members = ArrayList<TeamMember>()
            if (strJson.isNotEmpty()) {
                try {
                    val json = JSONObject(strJson)
                    val data = json.getJSONArray("data")
                    for (i in 0..data.length() - 1) {
                        val item = data.getJSONObject(i)
                        val member = TeamMember()
                        member.pageCount = item.optInt("id")
                        member.owner = resolveStaticUrl(item.optString("avatar"))
                        member.title = item.optString("name")
                        member.version = item.optInt("status")
                        member.path = item.optString("email")
                        member.namePinyin = item.optString("name_pinyin")
                        member.fromSearch = true
                        members += member
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
            return members
        }
    }
}
