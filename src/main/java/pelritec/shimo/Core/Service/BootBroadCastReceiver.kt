/*
 * On any broadcast it receives, it logs the intent, its extras and the context, then starts
 * SMPushService; the intent's action is never checked.
 */
package pelritec.shimo.Core.Service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import pelritec.shimo.Core.hash.Logger

public class BootBroadCastReceiver : BroadcastReceiver(){
    override fun onReceive(context: Context, intent: Intent) {
        Logger.info("BootBroadCastReceiver receive intent", "$intent and extras = ${intent.extras}。 context = $context")
        val newIntent = Intent(context, SMPushService::class.java)
        newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        context.startService(newIntent)
    }
}
