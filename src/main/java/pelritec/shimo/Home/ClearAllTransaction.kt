/*
 * Deletes every FileEntry through the realm given to the constructor, whenever the transaction
 * executes.
 */
package pelritec.shimo.Home

import pelritec.shimo.model.FileEntry
import io.realm.Realm

class ClearAllTransaction(private val realm: Realm): Realm.Transaction {
    override fun execute(transactionRealm: Realm?) {
        this@ClearAllTransaction.realm.where(FileEntry::class.java).findAll().clear()
    }
}
