/*
 * Callback for taps and long presses on a list row, given by row position.
 */
package pelritec.shimo.Business

interface ItemActionListener {
    fun onItemClick(position: Int)

    fun onItemLongClick(position: Int)
}
