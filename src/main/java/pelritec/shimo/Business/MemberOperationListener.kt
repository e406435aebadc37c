package pelritec.shimo.Business

/**
 * Each callback gets the list position of the member to promote, demote or remove.
 */
interface MemberOperationListener {
    fun onPromote(position: Int)

    fun onDemote(position: Int)

    fun onRemove(position: Int)
}
