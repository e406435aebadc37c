/*
 * Carries the string guid of an item, posted through SocketEvent.
 */
package pelritec.shimo.Core.event

class DeleteEvent(val guid: String) : SocketEvent() {

}
