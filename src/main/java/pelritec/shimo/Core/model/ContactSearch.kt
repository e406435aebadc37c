/*
 * Singleton state for choosing people to add to a file. The screens set the file and its existing
 * member ids, and searchContacts and getSuggestedContacts then filter contactMap against those
 * ids.
 */
package pelritec.shimo.Core.model

import pelritec.shimo.model.Contact

/**
 * The file whose members are being edited, shared by the share screens: its fileId and fileGuid,
 * excludedIds the ids already on the file, contactMap every contact of
 * the user by id.
 */
class ContactSearch private constructor() {
    var fileId: String? = null
    var fileGuid: String? = null
    var excludedIds: MutableList<Int>? = null
    var contactMap: HashMap<Int, Contact>? = null

    /**
     * With no excluded list, nobody is excluded.
     */
    fun isExcluded(id: Int): Boolean = excludedIds?.contains(id) ?: false

    /**
     * Contacts whose name, email or pinyin contains key, members of the file left out; null while
     * no contacts are loaded.
     */
    fun searchContacts(key: String): List<Contact>? {
        val contacts = contactMap ?: return null
        return contacts.values.filter {
            // Matching ignores case. An empty key matches every contact that is not excluded, in
            // the map's iteration order.
            !isExcluded(it.id) && (it.name.contains(key, true) || it.email.contains(key, true) ||
                    it.pinyin.contains(key, true))
        }
    }

    /**
     * Contacts not yet on the file, by pinyin; null while no contacts are loaded.
     */
    fun getSuggestedContacts(): List<Contact>? =
            contactMap?.values?.filter { !isExcluded(it.id) }?.sortedBy { it.pinyin }

    /**
     * Forgets the file; the contacts stay.
     */
    fun reset() {
        fileId = null
        fileGuid = null
        excludedIds = null
    }

    fun clearAll() {
        // Also drops the contacts, so searches return null until contactMap is set again.
        reset()
        contactMap = null
    }

    companion object factory {
        private val instance = ContactSearch()

        fun getInstance(): ContactSearch = instance
    }
}
