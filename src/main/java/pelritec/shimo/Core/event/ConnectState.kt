/*
 * Names the two connection outcomes, each with a private integer code.
 */
package pelritec.shimo.Core.event

enum class ConnectState(private val code: Int) {
    ConnectSuccess(0),
    ConnectFailed(1),
}
