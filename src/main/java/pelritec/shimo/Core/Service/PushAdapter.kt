/*
 * Forwards connect and disconnect to a SocketManager instance that each PushAdapter creates for
 * itself. Connection state, however, is read from SocketManager's shared companion flag, not from
 * that instance.
 */
package pelritec.shimo.Core.Service

import pelritec.shimo.Core.socket.SocketManager

/**
 * The push connection SMPushService drives: the app's socket.io connection. The socket shows its
 * own notifications; poster is the service that posts the rest.
 */
class PushAdapter {
    private val manager = SocketManager()
    var poster: NotificationPoster? = null

    fun connect() {
        manager.connect()
    }

    fun disconnect() {
        manager.disconnect()
    }

    fun isConnected(): Boolean {
        return SocketManager.isConnected
    }
}
