/*
 * Carries a parent id, a name and an integer type, and is posted through SocketEvent.
 */
package pelritec.shimo.Core.event

class CreateEvent(val parentId: Int, val name: String, val type: Int) : SocketEvent() {

}
