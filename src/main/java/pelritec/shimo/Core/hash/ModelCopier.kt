/*
 * Builds field-by-field copies of Label and FileEntry models, so a copy can be changed without
 * altering its source. copyFileModel gives the nested label its own copy through copyLabel rather
 * than sharing the source's instance.
 */
package pelritec.shimo.Core.hash

import pelritec.shimo.model.FileEntry
import pelritec.shimo.model.Label

class ModelCopier() {
    /**
     * Null in gives null out; only these four fields are carried over, and any other Label fields
     * keep their defaults.
     */
    fun copyLabel(source: Label?): Label? {
        if (source == null) {
            return null
        }
        var obj = Label()
        obj.name = source.name
        obj.color = source.color
        obj.sortIndex = source.sortIndex
        obj.description = source.description
        return obj
    }

    fun copyFileModel(fileModel: FileEntry): FileEntry? {
        if (fileModel == null) {
            return null
        }
        var obj = FileEntry()
        obj.revision = fileModel.revision
        obj.shared = fileModel.shared
        obj.starred = fileModel.starred
        obj.hash = fileModel.hash
        obj.url = fileModel.url
        obj.pinned = fileModel.pinned
        // The copy gets its own Label, so edits to it don't reach the source's label.
        obj.label = copyLabel(fileModel.label)
        obj.status = fileModel.status
        obj.icon = fileModel.icon
        obj.ownerName = fileModel.ownerName
        obj.level = fileModel.level
        obj.path = fileModel.path
        obj.type = fileModel.type
        obj.pageCount = fileModel.pageCount
        obj.wordCount = fileModel.wordCount
        obj.localPath = fileModel.localPath
        return obj
    }
}
