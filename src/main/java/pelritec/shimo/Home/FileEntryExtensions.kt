/*
 * An entry counts as a folder exactly when its type equals FileRepository.FOLDER_TYPE.
 */
package pelritec.shimo.Home

import pelritec.shimo.model.FileEntry

val FileEntry.isFolder: Boolean get() = this.type == FileRepository.FOLDER_TYPE
