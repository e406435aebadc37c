/*
 * Three file-operation states, each carrying an integer type code.
 */
package pelritec.shimo.Home

internal enum class FileOperation (val type:Int){
    CanDelete(0), CanQuit(1), CanDoNothing(-1)
}
