/*
 * Shows a list of mention candidates in a RecyclerView and turns a tapped row into a small JSON
 * string. Rows read from the public items list. Each bind sets a fresh click handler on the row,
 * which builds the JSON from that row's entry and passes it to itemClickListener if one is set.
 */
package pelritec.shimo.Document.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import pelritec.shimo.Core.hash.loadPlainImage
import pelritec.shimo.Core.hash.Logger
import pelritec.shimo.model.MentionUser
import pelritec.shimo.shimowendang.R
import org.json.JSONObject

class AtAdapter(private val inflater: LayoutInflater) : RecyclerView.Adapter<AtViewHolder>() {

    /**
     * Callers fill this list directly, and rows change only after a notify call on the adapter.
     */
    val items = arrayListOf<MentionUser>()
    var itemClickListener: AtItemClickListener? = null

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(group: ViewGroup?, viewType: Int): AtViewHolder {
        val view = inflater.inflate(R.layout.item_at, group, false)
        return AtViewHolder(view)
    }

    override fun onBindViewHolder(holder: AtViewHolder, position: Int) {
        val item = items[position]
        if(item.isDoc) {
            holder.iconView.setImageResource(R.drawable.at_doc_icon)
        } else {
            holder.iconView.loadPlainImage(item.avatar)
        }
        holder.nameView.text = item.name
        holder.itemView.setOnClickListener { _ ->
            // Values are quoted so that quotes or backslashes in them still give valid JSON
            var json: String = "{\"name\":" + JSONObject.quote(item!!.name.toString()) + ", " + "\"id\":" + JSONObject.quote(item.id.toString())
            // Doc entries add a guid field, as in {"name":"A", "id":"1", "guid":"g"}, while user
            // entries close right after id.
            if (item.isDoc) {
                json += ", \"guid\":" + JSONObject.quote(item.guid.toString()) + "}"
            } else {
                json += "}"
            }
            Logger.debug("at item click", json)
            itemClickListener?.onItemClick(json)
        }
    }
}
