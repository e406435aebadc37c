/*
 * Plain holder for a change to a file: a required operation type, plus an optional guid, entry,
 * Realm transaction, starred flag and parent id, all set after construction.
 */
package pelritec.shimo.Core.event

import pelritec.shimo.model.FileEntry

/**
 * Stands apart from SocketEvent and has no post(); -1 positions mark values not yet set.
 */
class FileChangeEvent(val eventType: OperationType) {
    var guid: String? = null
    var transaction: io.realm.Realm.Transaction? = null
    var file: FileEntry? = null
    var starred: Boolean = false
    private var begin: Int = -1
    var parentId: Int = -1
    private var end: Int = -1
}
