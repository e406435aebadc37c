/*
 * Callback that receives the JSON string built for a tapped mention row.
 */
package pelritec.shimo.Document.adapter

interface AtItemClickListener {

    fun onItemClick(json: String)
}
