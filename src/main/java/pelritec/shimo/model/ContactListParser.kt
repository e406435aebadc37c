/*
 * Turns JSON responses into Contact lists and maps, reading a root object that is parsed once per
 * instance. contactMap expects "data" to be an object of user objects and returns an id-keyed map.
 * getContacts takes such a map to resolve the ids listed under "data.grand", placing those
 * contacts after the "data.current" entries. recentContacts instead expects "data" to be an array,
 * so each instance suits only the calls that match its response shape.
 */
package pelritec.shimo.model

import pelritec.shimo.Core.hash.Logger
import pelritec.shimo.Core.model.ListType
import pelritec.shimo.shimowendang.AppSettings
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ContactListParser(jsonString: String) {
    /**
     * Parsed in the constructor, so malformed JSON throws at construction and every later call
     * reads the same tree.
     */
    private val root: JSONObject = JSONObject(jsonString)

    /**
     * Any JSONException while reading or parsing one entry is logged and that entry is skipped, so
     * the result can be shorter than the array; an empty array gives an empty list.
     */
    private fun parseContactArray(contacts: JSONArray, listType: ListType): ArrayList<Contact> {
        val items = ArrayList<Contact>()
        val count = contacts.length()
        if (count > 0) {
            Logger.info("current contacts ======>", contacts.toString() + "; count = " + count)
            for (i in 0..count - 1) {
                try {
                    val item = contacts.getJSONObject(i)
                    val contact = Contact()
                    items.add(contact.parse(item, listType))
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            }
        }
        return items
    }

    /**
     * If data, grand or current is missing, nothing is added and the list is empty; otherwise the
     * SHARED current entries come first, then the resolved grand contacts.
     */
    fun getContacts(shimoContacts: HashMap<Int, Contact>): ArrayList<Contact> {
        val items = ArrayList<Contact>()
        try {
            val data = root.getJSONObject("data")
            val grand = data.getJSONArray("grand")
            val current = data.getJSONArray("current")
            val grandContacts = parseGrandContacts(grand, shimoContacts)
            items.addAll(parseContactArray(current, ListType.SHARED))
            items.addAll(grandContacts)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return items
    }

    private fun parseGrandContacts(grand: JSONArray, shimoContacts: HashMap<Int, Contact>): ArrayList<Contact> {
        val grandCount = grand.length()
        val items = ArrayList<Contact>()
        if (grandCount > 0) {
            Logger.info("grand count = ", "" + grandCount)
            var userIdString = ""
            for (i in 0..grandCount - 1) {
                try {
                    val item = grand.getJSONObject(i)
                    // Joins every entry's user_ids with commas, e.g. entries "3,5" and "7" give
                    // "3,5,7" and then ids 3, 5 and 7; an entry that fails still gets its comma,
                    // leaving an empty piece that matches nothing.
                    userIdString += item.getString("user_ids")
                    Logger.info("grand uid string = ", userIdString)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

                if (i < grandCount - 1) {
                    userIdString += ","
                }
            }
            val userIds = userIdString.split(",").toTypedArray()
            Logger.info("userIds count", userIds.size.toString())
            if (userIds.size <= 0) {
                userIds[0] = userIdString
            }
            Logger.info("userIds grand", userIds.size.toString() + "; " + userIdString)
            if (userIds.size > 0) {
                // Index every known contact by its user id.
                val allUsers = HashMap<String, Contact>()
                for (contact in shimoContacts.values) {
                    // Keys are Int ids as decimal strings, so only text exactly like "5" matches;
                    // " 5" or "05" is dropped.
                    allUsers[contact.id.toString()] = contact
                }
                Logger.info("all user count", shimoContacts.size.toString())
                for (i in userIds.indices) {
                    Logger.info("userIds grand ", userIds[i])
                    // Results follow user_ids order, unknown ids are skipped, and a repeated id
                    // adds the same contact again.
                    val contact = allUsers[userIds[i]]
                    if (contact != null) {
                        Logger.info("userIds grand", contact.name + ";" + contact.avatar)
                        items.add(contact)
                    }
                }
            }
        }
        return items
    }

    val contactMap: HashMap<Int, Contact>
        get() {
            // Rebuilt on each read with no try, so a missing "data" object or a non-object value
            // throws to the caller.
            val allUserObjects = root.getJSONObject("data")
            val keys = allUserObjects.keys()
            val contacts = ArrayList<Contact>()
            while (keys.hasNext()) {
                val key = keys.next()
                val user = allUserObjects.getJSONObject(key)
                val contact = Contact()
                contacts.add(contact.parse(user, ListType.CONTACT))
            }
            val map = HashMap<Int, Contact>()
            for (contact in contacts) {
                map.put(contact.id, contact)
            }
            // Include the current user's own contact.
            val current = AppSettings.buildUserInfo()
            // Put last, so the current user replaces any parsed entry with the same id.
            map.put(current.id, current)
            return map
        }

    val recentContacts: ArrayList<Contact>
        get() {
            val items = ArrayList<Contact>()
            try {
                // A missing or object-shaped "data" throws here and the list stays empty.
                val allUserObjects = root.getJSONArray("data")
                items.addAll(parseContactArray(allUserObjects, ListType.RECENT))
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            return items
        }

}
