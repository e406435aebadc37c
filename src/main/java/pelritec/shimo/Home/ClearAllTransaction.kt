package pelritec.shimo.Home

import pelritec.shimo.model.FileEntry
import io.realm.i

/**
 * Removes every FileEntry, using the instance passed to the constructor rather than the callback
 * argument.
 */
class ClearAllTransaction(private val realm: i): i.a_2 {
    override fun a(transactionRealm: i?) {
        this@ClearAllTransaction.realm.b(FileEntry::class.java).a().clear()
    }
}
