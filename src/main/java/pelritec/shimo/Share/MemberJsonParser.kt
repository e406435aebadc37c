package pelritec.shimo.Share

import pelritec.shimo.model.FileInfo
import org.json.JSONArray
import org.json.JSONObject

class MemberJsonParser {

    companion object {

        // with allExternal every member goes to the folder list, otherwise only outsiders do
        fun parseMemberList(allExternal: Boolean, json: String): pelritec.shimo.model.FileInfoHolder {
            // Lists are created only when a member lands in them, so an empty array, or a bucket
            // no member falls into, leaves that list null.
            val holder = pelritec.shimo.model.FileInfoHolder()
            try {
                val array = JSONArray(json)
                val len = array.length()
                for (i in 0 until len) {
                    val info = array.getJSONObject(i)
                    // getBoolean throws when "isOutsider" is missing or not a boolean; the catch
                    // then ends the loop and the holder keeps only the members parsed before it.
                    val isOutsider = info.getBoolean("isOutsider")
                    if (allExternal) {
                        if (holder.folderList == null) {
                            holder.folderList = ArrayList<FileInfo>()
                        }
                        holder.folderList?.add(parseMember(isOutsider, info))

                    } else {
                        if (isOutsider) {
                            if (holder.folderList == null) {
                                holder.folderList = ArrayList<FileInfo>()
                            }
                            holder.folderList?.add(parseMember(isOutsider, info))
                        } else {
                            if (holder.fileList == null) {
                                holder.fileList = ArrayList<FileInfo>()
                            }
                            holder.fileList?.add(parseMember(isOutsider, info))
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return holder
        }

        /**
         * Member fields ride in FileInfo slots: id as page count, avatar as owner, email as path,
         * team role as icon, team id as sort order, creator flag as locked, outsider flag as
         * hidden. Missing keys give 0, "" or false instead of throwing.
         */
        fun parseMember(isOutSider: Boolean, jsonObject: JSONObject): FileInfo {
            val info = FileInfo().apply {
                pageCount = jsonObject.optInt("id")
                owner = jsonObject.optString("avatar")

                title = jsonObject.optString("name")
                version = jsonObject.optInt("status")

                path = jsonObject.optString("email")
                icon = jsonObject.optString("team_role")

                sortOrder = jsonObject.optInt("team_id")

                locked = jsonObject.optBoolean("isCreator")
                hidden = isOutSider
            }
            return info

        }
    }
}
