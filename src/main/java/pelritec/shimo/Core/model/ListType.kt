/*
 * A three-valued tag with no fields or methods; adding a value means checking every place that
 * branches on it.
 */
package pelritec.shimo.Core.model

/**
 * Which list a contact was read from: a file's shared members, the address book, or recent
 * contacts. Contact.parse reads isOwner only for SHARED and name_pinyin only for CONTACT.
 */
enum class ListType {
    SHARED,
    CONTACT,
    RECENT
}
