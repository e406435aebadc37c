/*
 * Carries one integer file id, posted on the default EventBus.
 */
package pelritec.shimo.Core.event

class FileIdEvent(val fileId: Int) : SocketEvent() {

}
