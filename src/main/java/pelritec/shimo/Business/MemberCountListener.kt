/*
 * Listener with no default methods, so an implementer must handle all three counts, and each count
 * arrives in its own call.
 */
package pelritec.shimo.Business

/**
 * Each callback gets the size of one tab's member list: business, external or disabled.
 */
interface MemberCountListener {
    fun onBusinessCount(count: Int)

    fun onExternalCount(count: Int)

    fun onDisabledCount(count: Int)
}
