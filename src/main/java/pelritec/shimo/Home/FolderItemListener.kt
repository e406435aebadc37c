/*
 * Receives taps and long presses on entries of the folder list.
 */
package pelritec.shimo.Home

import pelritec.shimo.model.FileEntry

interface FolderItemListener {
    fun onItemClick(item : FileEntry,position: Int)
    fun onItemLongClick(item : FileEntry)
}
