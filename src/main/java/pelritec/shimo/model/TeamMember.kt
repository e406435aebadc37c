/*
 * Builds TeamMember lists from two JSON shapes: a bare array of members, and a search response
 * whose "data" holds the array. Both parsers return an empty list for an empty string. Because the
 * catch sits outside the loop, both keep the members parsed before any exception.
 */
package pelritec.shimo.model

import pelritec.shimo.Core.hash.resolveStaticUrl
import org.json.JSONArray
import org.json.JSONObject

/**
 * Members store their data in inherited MemberInfo fields: id, avatar, name, status and email.
 */
open class TeamMember : MemberInfo() {
    var fromSearch: Boolean = false
    var namePinyin: String = ""
    var active: Boolean = false

    /**
     * Compares ids only, so a search result and a team list entry with the same id are equal even
     * if their names or roles differ.
     */
    override fun equals(other: Any?): Boolean {
        return other != null && other is TeamMember && this.id == other.id
    }

    companion object {
        fun parseMembers(strJson: String): ArrayList<TeamMember> {
            val members = ArrayList<TeamMember>()
            if (strJson.isNotEmpty()) {
                try {
                    val json = JSONArray(strJson)
                    for (i in 0..json.length() - 1) {
                        val item = json.getJSONObject(i)
                        val member = TeamMember()
                        // opt getters give 0 or "" for absent keys, so a member without "id" gets
                        // id 0 rather than failing.
                        member.id = item.optInt("id")
                        member.avatar = item.optString("avatar")
                        member.name = item.optString("name")
                        member.status = item.optInt("status")
                        member.email = item.optString("email")
                        member.teamRole = item.optString("team_role")
                        member.teamId = item.optInt("team_id")
                        member.lastVisit = item.optString("last_visit")
                        member.namePinyin = item.optString("name_pinyin")
                        // Set explicitly to false, so entries from a team list never read as
                        // search results.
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
         * not read, so teamRole, teamId and lastVisit keep their defaults. fromSearch marks these
         * entries.
         */
        fun parseSearchResults(strJson: String): ArrayList<TeamMember> {
            val members = ArrayList<TeamMember>()
            if (strJson.isNotEmpty()) {
                try {
                    val json = JSONObject(strJson)
                    // A missing or non-array "data" throws and is caught, giving an empty list.
                    val data = json.getJSONArray("data")
                    for (i in 0..data.length() - 1) {
                        val item = data.getJSONObject(i)
                        val member = TeamMember()
                        member.id = item.optInt("id")
                        // Unlike parseMembers, this passes the avatar string through
                        // resolveStaticUrl before storing it.
                        member.avatar = resolveStaticUrl(item.optString("avatar"))
                        member.name = item.optString("name")
                        member.status = item.optInt("status")
                        member.email = item.optString("email")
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
