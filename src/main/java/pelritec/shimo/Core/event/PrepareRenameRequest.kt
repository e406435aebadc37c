/*
 * Carries an item guid as a SocketEvent for the default bus.
 */
package pelritec.shimo.Core.event

class PrepareRenameRequest(val guid: String) : SocketEvent() {

}
