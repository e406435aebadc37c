/*
 * Turns a JSON array of member objects into a MemberInfoHolder, sorting each entry into folderList
 * or fileList by its "isOutsider" flag unless allExternal sends every entry to folderList.
 * parseMemberList reads the flag and routes the entry, and parseMember copies the fields into a
 * MemberInfo. Parse errors are printed and swallowed, so the holder that comes back may be only
 * partly filled.
 */
package pelritec.shimo.Share

import pelritec.shimo.model.MemberInfo
import org.json.JSONArray
import org.json.JSONObject

class MemberJsonParser {

    companion object {

        // with allExternal every member goes to the folder list, otherwise only outsiders do
        fun parseMemberList(allExternal: Boolean, json: String): pelritec.shimo.model.MemberInfoHolder {
            // Each list stays null until its first member arrives, so for input "[]" both lists
            // come back null rather than empty.
            val holder = pelritec.shimo.model.MemberInfoHolder()
            try {
                val array = JSONArray(json)
                val len = array.length()
                for (i in 0 until len) {
                    val info = array.getJSONObject(i)
                    // getBoolean throws when the key is missing, and the catch below then ends the
                    // loop while keeping the members already added.
                    val isOutsider = info.getBoolean("isOutsider")
                    if (allExternal) {
                        if (holder.folderList == null) {
                            holder.folderList = ArrayList<MemberInfo>()
                        }
                        holder.folderList?.add(parseMember(isOutsider, info))

                    } else {
                        // For example, with allExternal false,
                        // [{"isOutsider":true},{"isOutsider":false}] puts one member in folderList
                        // and one in fileList; with allExternal true, both go to folderList.
                        if (isOutsider) {
                            if (holder.folderList == null) {
                                holder.folderList = ArrayList<MemberInfo>()
                            }
                            holder.folderList?.add(parseMember(isOutsider, info))
                        } else {
                            if (holder.fileList == null) {
                                holder.fileList = ArrayList<MemberInfo>()
                            }
                            holder.fileList?.add(parseMember(isOutsider, info))
                        }
                    }
                }
            } catch (e: Exception) {
                // This also catches input that is not a JSON array and entries that are not
                // objects.
                e.printStackTrace()
            }
            return holder
        }

        /**
         * The outsider flag is kept as hidden. Missing keys give 0, "" or false instead of
         * throwing.
         */
        fun parseMember(isOutSider: Boolean, jsonObject: JSONObject): MemberInfo {
            val info = MemberInfo().apply {
                id = jsonObject.optInt("id")
                avatar = jsonObject.optString("avatar")

                name = jsonObject.optString("name")
                status = jsonObject.optInt("status")

                email = jsonObject.optString("email")
                teamRole = jsonObject.optString("team_role")

                teamId = jsonObject.optInt("team_id")

                isCreator = jsonObject.optBoolean("isCreator")
                hidden = isOutSider
            }
            return info

        }
    }
}
