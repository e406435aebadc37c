/*
 * Shows stored FileEntry records as item_home rows, each with the owner name and a folder or
 * document icon. pageSize can cap the number of rows.
 */
package pelritec.shimo.Home

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import pelritec.shimo.model.FileEntry
import pelritec.shimo.shimowendang.R
import io.realm.Realm
import io.realm.Sort

/**
 * Lists the files stored in realm, at most pageSize of them (0 means all); recyclerView is the list
 * that shows them.
 */
class HistoryAdapter(private val inflater: LayoutInflater, private val pageSize: Int, realm: Realm,
                     recyclerView: RecyclerView) : RecyclerView.Adapter<HomeViewHolder>() {

    /**
     * Queried once, when the adapter is built, and ordered by wordCount from low to high.
     */
    private val items = realm.where(FileEntry::class.java).findAllSorted("wordCount", Sort.ASCENDING)

    override fun getItemCount(): Int {
        // With 12 entries, pageSize 5 gives 5 rows, and pageSize 0 or below gives all 12.
        return if (pageSize > 0) Math.min(pageSize, items.size) else items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): HomeViewHolder {
        return HomeViewHolder(inflater.inflate(R.layout.item_home, parent, false))
    }

    override fun onBindViewHolder(holder: HomeViewHolder, position: Int) {
        val file = items[position]
        holder.titleView.text = file.ownerName
        holder.iconView.setImageResource(if (file.isFolder) R.mipmap.folder_icon else R.mipmap.doc_icon)
    }
}
