package pelritec.shimo.Core.event

import pelritec.shimo.model.FileEntry

/**
 * Stands apart from SocketEvent and has no post(); -1 positions mark values not yet set.
 */
class SocketEvent2(val eventType: OperationType) {
    var text: String? = null
    var model: io.realm.Realm.Transaction? = null
    var listener: FileEntry? = null
    var flag: Boolean = false
    private var begin: Int = -1
    var position: Int = -1
    private var end: Int = -1
}
