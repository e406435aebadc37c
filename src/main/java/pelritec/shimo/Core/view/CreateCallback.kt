/*
 * Receives the FileRepository type constant chosen in CreateMenuDialog: folder, document or sheet.
 */
package pelritec.shimo.Core.view

interface CreateCallback {
    fun onTypeSelected(type:Int)
}
