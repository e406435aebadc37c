/*
 * Base for events that post themselves to the process-wide default greenrobot EventBus.
 */
package pelritec.shimo.Core.event

open class SocketEvent {
    fun post() {
        de.greenrobot.event.EventBus.getDefault().post(this)
    }
}
