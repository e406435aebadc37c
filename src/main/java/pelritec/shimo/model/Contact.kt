/*
 * Holds one person in a contact or share list, filled in place by parse and returned for chaining.
 * Avatar, email, name, status and id are always read. The ListType then adds the owner flag for
 * SHARED, normalized pinyin for CONTACT, and nothing otherwise. A JSONException is printed, and
 * the partly filled object is still returned.
 */
package pelritec.shimo.model

import pelritec.shimo.Core.hash.resolveStaticUrl
import pelritec.shimo.Core.model.ListType
import org.json.JSONException
import org.json.JSONObject

class Contact {

    companion object {
        @JvmField val KIND_DEFAULT = 0
        @JvmField val KIND_SHARED = 1
        @JvmField val KIND_CONTACT = 2
    }

    var avatar = ""
    var pinyin = ""
    var id = 0
    var email = ""
    var name = ""
    var level = 0
    var status = 0
    var owner = false

    fun parse(contactJson: JSONObject, type: ListType): Contact {
        try {
            avatar = resolveStaticUrl(contactJson.getString("avatar"))
            email = contactJson.getString("email")
            name = contactJson.getString("name")
            status = contactJson.getInt("status")
            id = contactJson.getInt("id")
            when (type) {
                ListType.SHARED -> {
                    owner = contactJson.getBoolean("isOwner")
                }
                ListType.CONTACT -> {
                    // For example, "x|zhang'san" loses its apostrophe, its text before '|' and
                    // then the '|' itself, giving "zhangsan". An empty value makes removeRange
                    // throw an IndexOutOfBoundsException.
                    pinyin = contactJson.getString("name_pinyin").normalizePinyin()
                }
                else -> {

                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return this
    }
}
