package pelritec.shimo.Core.Service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import pelritec.shimo.Core.hash.Logger
import pelritec.shimo.Core.Networking.SocketManage
import pelritec.shimo.shimowendang.AppSettings

class SocketService : Service() {
    /**
     * Created on first use. onDestroy also touches it, so destroying a service that never started
     * creates one only to disconnect it.
     */
    val manager: SocketManage by lazy { SocketManage() }


    override fun onBind(intent: Intent?): IBinder? {
        Logger.logger.debug("socket service", "onBind")
        return null
    }

    override fun onCreate() {
        Logger.logger.debug("socket service", "onCreate")
        super.onCreate()
    }

    override fun onDestroy() {
        Logger.logger.debug("socket service", "onDestroy")
        manager.disconnect()
        AppSettings.setSocketConnected(false)
        super.onDestroy()

    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Logger.logger.debug("socket service", "onStartCommand")
        // Connects once. Later start commands while connected change nothing.
        if (!manager.isConnected) {
            // The flag is set before connect is called and cleared only in onDestroy.
            AppSettings.setSocketConnected(true)
            manager.connect()
        }
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onUnbind(intent: Intent?): Boolean {
        Logger.logger.debug("socket service", "onUnbind")
        return super.onUnbind(intent)
    }
}
