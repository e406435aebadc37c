/*
 * Stores a file announced by the socket once, unless a row with the same icon value exists, giving
 * it a wordCount 100 below the first sibling returned by queryChildrenSorted.
 */
package pelritec.shimo.Core.socket

import pelritec.shimo.Core.hash.Logger
import pelritec.shimo.Home.FileRepository
import pelritec.shimo.model.FileEntry
import io.realm.Realm

internal class FileCreateSortCallback(val file: FileEntry) : Realm.Transaction {

    /**
     * The realm argument is not used; a default instance is opened here and closed at the end, so
     * the copy is written through that instance.
     */
    override fun execute(realm: Realm) {
        val realmLocal = Realm.getDefaultInstance()

        val fileRepository = FileRepository(realmLocal)

        Logger.info("socketRealm isAutoRefresh", realmLocal.isAutoRefresh.toString())

        if (fileRepository.findByGuid(file.icon) == null) {
            val files = fileRepository.queryChildrenSorted(file.revision)
            // With a first sibling at wordCount 50 the new file gets -50, and with no siblings it
            // gets -100.
            file.wordCount = (files.firstOrNull()?.wordCount ?: 0) - 100
            Logger.info("sort", "${files.firstOrNull()?.wordCount}  first file = ${files.firstOrNull()}")
            realmLocal.copyToRealm(file)
        }
        realmLocal.close()
    }
}
