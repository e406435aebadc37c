/*
 * Single action that SMPushService implements and assigns to its PushAdapter as poster.
 */
package pelritec.shimo.Core.Service

public interface NotificationPoster {
    fun postNotification();
}
