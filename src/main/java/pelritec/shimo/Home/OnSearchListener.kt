/*
 * A single-method callback used to fetch further search results.
 */
package pelritec.shimo.Home

/**
 * SearchAdapter calls onLoadMore when the list is scrolled to its last row while more pages remain.
 */
interface OnSearchListener {
    fun onLoadMore()
}
