/*
 * Callbacks for list refresh, operation outcomes and loaded file entries.
 */
package pelritec.shimo.Home

import pelritec.shimo.model.FileEntry

interface HomeListener {
    fun onRefresh()
    fun onOperationResult(command:String, result: RequestResult)
    fun onItemsLoaded(items:ArrayList<FileEntry>)
}
