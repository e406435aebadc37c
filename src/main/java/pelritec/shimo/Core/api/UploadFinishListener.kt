/*
 * Callback contract that receives the link produced when an upload finishes.
 */
package pelritec.shimo.Core.api

interface UploadFinishListener {
    fun onUploadFinished(link: String)
}
