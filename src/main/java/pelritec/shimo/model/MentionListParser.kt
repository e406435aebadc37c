/*
 * Maps a JSON array of mention objects to MentionUser instances in array order. Every entry gets
 * the same isDoc flag, so a list is all documents or all users.
 */
package pelritec.shimo.model

import org.json.JSONArray

class MentionListParser constructor(private val jsonArray: JSONArray, private val isDoc: Boolean) {

    fun parseMentions(): ArrayList<MentionUser> {
        val list = ArrayList<MentionUser>()
        for (i in 0..(jsonArray.length() - 1)) {
            val jsonObject = jsonArray.getJSONObject(i)
            list.add(MentionUser(isDoc).parse(jsonObject))
        }
        return list
    }
}
