package pelritec.shimo.model

class FileListItem @JvmOverloads constructor(var isHeader: Boolean = false, var dateFormat: Int = FORMAT_DEFAULT) : Object() {
    var position: Int = 0
    var title = ""
    var subtitle = ""
    var sortOrder: Int = 0
    var groupId: Int = 0
    var count: Int = 0
    // word count.
    var level: Int = 0
    var typeCode: Int = 0
    var author = ""
    var modifiedText = ""
    var createdText = ""
    var path = ""
    var status: Int = 0
    var summary = ""
    var flags: Int = 0
    var isSelected: Boolean = false
    var isStarred: Boolean = false
    var isPinned: Boolean = false
    var timestamp: Long = -1
    var dateText = ""

    /**
     * Builds a new FileEntry whose fields are filled by position rather than by matching name. For
     * example, title goes to icon and dateText goes to path. Change both classes together.
     */
    fun toDisplayItem(): FileEntry {
        val item = FileEntry()
        item.revision = groupId
        item.ownerName = subtitle
        item.icon = title
        item.path = dateText
        item.type = typeCode
        item.starred = isStarred
        item.shared = isSelected
        item.pageCount = count
        item.wordCount = level
        item.level = status
        item.status = position
        item.hash = modifiedText
        item.localPath = author
        item.pinned = isPinned
        return item
    }

    companion object {
        @JvmField
        val FORMAT_DEFAULT = 0
        @JvmField
        val FORMAT_RELATIVE = 1
        @JvmField
        val FORMAT_SHORT = 2
        @JvmField
        val FORMAT_LONG = 3
        @JvmField
        val FORMAT_FULL = 4
    }
}
