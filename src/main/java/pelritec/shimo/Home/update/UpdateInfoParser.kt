/*
 * Turns an update JSON response into an UpdateInfo from the fields of its data object, and returns
 * null if any required field is missing or parsing fails.
 */
package pelritec.shimo.Home.update

import org.json.JSONObject

/**
 * 解析服务器返回的应用更新信息，包括版本号和版本名称等。
 */
class UpdateInfoParser {

    companion object {

        fun parse(json: String): UpdateInfo? {
            val update = UpdateInfo()
            try {
                val jsonObject = JSONObject(json).getJSONObject("data")
                update.code = jsonObject.getInt("code")
                update.name = jsonObject.getString("name")
                // Converts literal backslash-n pairs into real line breaks.
                update.description = jsonObject.getString("description").replace("""\n""", "\n")
                update.url = jsonObject.getString("url")
                update.md5 = jsonObject.getString("md5")
                // Optional: a missing min_version gives an empty string instead of throwing.
                update.minVersion = jsonObject.optString("min_version")
            } catch (e: Exception) {
                e.printStackTrace()
                return null
            }

            return update
        }
    }

}
