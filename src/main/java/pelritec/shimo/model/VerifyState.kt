/*
 * Ties each verification state to an integer code, with invited at -1.
 */
package pelritec.shimo.model

enum class VerifyState(val code: Int) {
    INVITED(-1),
    NOT_VERIFIED(0),
    VERIFIED(1)
}
