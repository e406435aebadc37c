/*
 * Outcome kinds passed to onOperationResult; FolderActivity checks only FAILED.
 */
package pelritec.shimo.Home

enum class RequestResult {
    LOGIN, FAILED, SUCCESS
}
