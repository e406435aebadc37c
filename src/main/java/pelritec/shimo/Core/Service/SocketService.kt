/*
 * Keeps a SocketManager connection alive for as long as the service runs. Each start command
 * connects only if SocketManager.isConnected is false and records in AppSettings that the service
 * is running; onDestroy disconnects and clears that flag. onBind returns null, so clients cannot
 * bind.
 */
package pelritec.shimo.Core.Service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import pelritec.shimo.Core.hash.Logger
import pelritec.shimo.Core.socket.SocketManager
import pelritec.shimo.shimowendang.AppSettings

class SocketService : Service() {
    /**
     * Created on first use; onDestroy touches it too, so it may be created just to be
     * disconnected.
     */
    val manager: SocketManager by lazy { SocketManager() }


    override fun onBind(intent: Intent?): IBinder? {
        Logger.info("socket service", "onBind")
        return null
    }

    override fun onCreate() {
        Logger.info("socket service", "onCreate")
        super.onCreate()
    }

    override fun onDestroy() {
        Logger.info("socket service", "onDestroy")
        manager.disconnect()
        AppSettings.setService(false)
        super.onDestroy()

    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Logger.info("socket service", "onStartCommand")
        if (!SocketManager.isConnected) {
            AppSettings.setService(true)
            manager.connect()
        }
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onUnbind(intent: Intent?): Boolean {
        Logger.info("socket service", "onUnbind")
        return super.onUnbind(intent)
    }
}
