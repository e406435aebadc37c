/*
 * Wraps a connection outcome; it does not extend SocketEvent, so it has no post method.
 */
package pelritec.shimo.Core.event

class ConnectStateEvent(val eventType: ConnectState) {

}
