/*
 * Responds to a broadcast by checking whether Wi-Fi or mobile data is connected and recording that
 * in HttpManager. When push is enabled in AppSettings, it starts SocketService on connect or stops
 * it on disconnect. Work happens only on a real change of state, and the result is logged every
 * time.
 */
package pelritec.shimo.Core.Service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import pelritec.shimo.Core.hash.Logger
import pelritec.shimo.Core.socket.HttpManager
import pelritec.shimo.shimowendang.AppSettings

class NetworkChangeBroadCastReceive : BroadcastReceiver(){
    override fun onReceive(context: Context, intent: Intent) {
        Logger.info("NetworkChangeBroadCastReceive", "网络状态改变")
        var isConnected = false
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Wi-Fi is checked first and mobile only when Wi-Fi is not connected; a missing
        // NetworkInfo gives a null state, which counts as disconnected.
        var networkState = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)?.getState()
        isConnected = NetworkInfo.State.CONNECTED === networkState
        if (!isConnected) {
            networkState = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)?.getState()
            isConnected = NetworkInfo.State.CONNECTED === networkState
        }
        // HttpManager.networkConnected holds the last seen connection state. Nothing runs unless
        // that state changed, so repeated broadcasts do not restart SocketService.
        if (HttpManager.networkConnected != isConnected) {
            if (isConnected) HttpManager.markConnected() else HttpManager.markDisconnected()
            // The connection state is recorded even when push is off; only the service start or
            // stop depends on this setting.
            if (AppSettings.isPushOpen()) {
                val serviceIntent = Intent(context, SocketService::class.java)
                if (isConnected) {
                    context.startService(serviceIntent)
                } else {
                    context.stopService(serviceIntent)
                }
            }
        }
        Logger.info("NetworkChangeBroadCastReceive result ==>", if (isConnected) "online" else "offline")
    }
}
