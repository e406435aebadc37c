package pelritec.shimo.Core.socket

import pelritec.shimo.Core.hash.Logger
import pelritec.shimo.Home.FileRepository
import pelritec.shimo.model.FileEntry
import io.realm.i

internal class FileCreateSortCallback(val file: FileEntry) : i.a {

    override fun a(realm: i) {
        val realmLocal = i.n()

        val fileRepository = FileRepository(realmLocal)

        Logger.d("socketRealm isAutoRefresh", realmLocal.a().toString())

        // Guids already stored are skipped, so a repeated create inserts once.
        if (fileRepository.findByGuid(file.guid) == null) {
            val files = fileRepository.queryChildrenSorted(file.revision)
            // A first sorted child at 500 gives 400, and an empty folder gives -100.
            file.wordCount = (files.firstOrNull()?.wordCount ?: 0) - 100
            Logger.d("sort", "${files.firstOrNull()?.wordCount}  first file = ${files.firstOrNull()}")
            realmLocal.a(file)
        }
        realmLocal.close()
    }
}
