/*
 * Runs the push connection through a PushAdapter created in onCreate and released in onDestroy.
 * onStartCommand drops any live connection, reconnects if push is enabled in AppSettings, and sets
 * itself as the adapter's notification poster. Binding a client disconnects the adapter, and the
 * unbind reconnects it. Bound clients get a binder that can start or stop the connection and
 * register or unregister IPushCallBack callbacks.
 */
package pelritec.shimo.Core.Service

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.IBinder
import android.os.RemoteCallbackList
import android.support.v7.app.NotificationCompat
import pelritec.shimo.Core.aidl.IPushCallBack
import pelritec.shimo.Core.aidl.IPushService
import pelritec.shimo.Core.hash.Logger
import pelritec.shimo.Document.DocumentActivity
import pelritec.shimo.shimowendang.AppSettings
import pelritec.shimo.shimowendang.R

class SMPushService : Service(), NotificationPoster {
    var adapter: PushAdapter? = null
    /**
     * RemoteCallbackList tracks remote callbacks and drops those whose process dies.
     */
    private val callbacks = RemoteCallbackList<IPushCallBack>()
    override fun postNotification() {
        Logger.info("post notification", "")
        val context = applicationContext
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        //测试通知，点击打开文档页
        val builder = NotificationCompat.Builder(context) //context：上下文
                .setContentTitle("测试标题")
                .setTicker("测试通知来啦")
                .setContentText("测试内容")
                .setWhen(System.currentTimeMillis())
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .setOngoing(false)
                .setColor(Color.WHITE)
                .setLargeIcon(BitmapFactory.decodeResource(context.resources, R.drawable.icon))
                .setSmallIcon(R.drawable.recent_message_read_tip_icon)
                .setContentIntent(PendingIntent.getActivity(context, 0, Intent(context, DocumentActivity::class.java), Notification.FLAG_AUTO_CANCEL or PendingIntent.FLAG_IMMUTABLE))
        // A fixed tag and id pair means each post replaces the previous notification rather than
        // adding another.
        manager.notify("textid", 19982, builder.build())
    }

    override fun onBind(intent: Intent?): IBinder? {
        Logger.info("push service", "onBind so disconnect socket")
        adapter?.disconnect()
        return binder
    }

    override fun onCreate() {
        super.onCreate()
        adapter = PushAdapter()
        Logger.info("push service", "onCreate")
    }

    override fun onDestroy() {
        adapter?.disconnect()
        adapter = null
        Logger.info("push service", "destroy")
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A live connection is closed first so every start command reconnects afresh; a null
        // adapter counts as not connected.
        if (adapter?.isConnected() ?: false) adapter?.disconnect()
        if (AppSettings.isPushOpen()) {
            adapter?.connect()
        }
        // The poster is set on each start, whether or not push is enabled.
        adapter?.poster = this
        // START_STICKY asks the system to recreate the service after it is killed, calling this
        // again with a null intent.
        return Service.START_STICKY
    }

    override fun onUnbind(intent: Intent?): Boolean {
        Logger.info("push service", "onUnbind so connect socket")
        // Reconnects without checking AppSettings.isPushOpen, unlike onStartCommand.
        adapter?.connect()
        return super.onUnbind(intent)
    }

    private val binder = object : IPushService.PushServiceStub() {
        override fun start() {
            adapter?.connect()
        }

        override fun registerCallback(cb: IPushCallBack) {
            callbacks.register(cb)
        }

        override fun stop() {
            adapter?.disconnect()
        }

        override fun unregisterCallback(cb: IPushCallBack) {
            callbacks.unregister(cb)
        }

    }
}
