/*
 * Defines a broadcast receiver whose onReceive takes no action for any delivered intent.
 */
package pelritec.shimo.Home.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class NotificationClickReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
    }
}
