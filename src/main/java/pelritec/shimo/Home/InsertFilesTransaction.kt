/*
 * Parses the first count entries of array, sets each one's revision to parentId, and copies those
 * that parse into the realm handed to execute. Entries that fail to parse are skipped.
 * saveChildren passes the array's own length as count.
 */
package pelritec.shimo.Home

import pelritec.shimo.model.FileEntry
import io.realm.Realm
import org.json.JSONArray

class InsertFilesTransaction(private val count: Int,
                             private val array: JSONArray,
                             private val parentId: Int) : Realm.Transaction {
    override fun execute(realm: Realm) {
        // A count larger than the array makes getJSONObject throw inside the transaction.
        for (i in 0..count - 1) {
            val file = FileEntry()
            val fileJson = array.getJSONObject(i)
            val info = FileRepository.FileParser.parseFileWithParent(file, fileJson, parentId)
            if (info != null) {
                realm.copyToRealm(info)
            }
        }
    }
}
