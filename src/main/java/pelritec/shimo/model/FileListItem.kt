package pelritec.shimo.model

class FileListItem @JvmOverloads constructor(var isHeader: Boolean = false, var dateFormat: Int = FORMAT_DEFAULT) : Object() {
    var id: Int = 0
    var guid = ""
    var name = ""
    var deleteFlag: Int = 0
    var parentId: Int = 0
    var shareCount: Int = 0
    // kept in FileEntry.wordCount.
    var sort: Int = 0
    var type: Int = 0
    var updatedAt = ""
    var createdAt = ""
    var creatorName = ""
    var editorName = ""
    var ownerId: Int = 0
    var lastUsedAt = ""
    var folderFlag: Int = 0
    var canDelete: Boolean = false
    var canMove: Boolean = false
    var isFavorite: Boolean = false
    var timestamp: Long = -1
    var preview = ""

    /**
     * Builds a new FileEntry whose fields are filled by position rather than by matching name. For
     * example, guid goes to icon and preview goes to path. Change both classes together.
     */
    fun toFileEntry(): FileEntry {
        val item = FileEntry()
        item.revision = parentId
        item.ownerName = name
        item.icon = guid
        item.path = preview
        item.type = type
        item.starred = canMove
        item.shared = canDelete
        item.pageCount = shareCount
        item.wordCount = sort
        item.level = ownerId
        item.status = id
        item.hash = createdAt
        item.localPath = updatedAt
        item.pinned = isFavorite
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
