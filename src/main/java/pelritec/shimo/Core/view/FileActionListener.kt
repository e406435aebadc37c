/*
 * Callbacks FileMenuDialog invokes with its FileEntry, one per menu action it offers.
 */
package pelritec.shimo.Core.view

import pelritec.shimo.model.FileEntry

interface FileActionListener {
    fun onQuit(file: FileEntry)
    fun onDelete(file: FileEntry)
    fun onMove(file: FileEntry)
    fun onRename(file: FileEntry)
    fun onShare(file: FileEntry)
    fun onCopy(file: FileEntry)
    fun onFavour(file: FileEntry)

}
