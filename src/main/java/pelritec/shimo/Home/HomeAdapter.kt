/*
 * Shows a RealmResults list of FileEntry as folder rows and reports taps to a HomeItemListener.
 * Binding sets the title from ownerName and picks the shared or plain folder icon.
 */
package pelritec.shimo.Home

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import pelritec.shimo.model.FileEntry
import pelritec.shimo.shimowendang.R
import io.realm.RealmResults

class HomeAdapter(private val inflater:LayoutInflater ,private val data: RealmResults<FileEntry>):RecyclerView.Adapter<RecyclerView.ViewHolder>(){

    private val items: RealmResults<FileEntry> = data;

    /**
     * Optional; taps are ignored while it is null.
     */
    var listener: HomeItemListener ? =null;


    override fun getItemCount(): Int {
        return items.size;
    }

    fun onCreateHomeViewHolder(parent: ViewGroup?, viewType: Int): HomeViewHolder? {
        val view = inflater.inflate(R.layout.item_home, null);
        return HomeViewHolder(view)
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder? {
        return onCreateHomeViewHolder(parent, viewType)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        onBindHomeItem(holder as HomeViewHolder, position)
    }

    fun onBindHomeItem(holder: HomeViewHolder, position: Int) {
        val file = items.get(position);
        val isRootFile = file.revision == FileRepository.ROOT_ID
        holder.titleView.text = file.ownerName
        // Root entries (revision equal to FileRepository.ROOT_ID) count as shared only when
        // pageCount exceeds 1, others when it exceeds 0; for example, pageCount 1 makes a non-root
        // entry shared but not a root one.
        val isShared = file.pageCount > (if (isRootFile) 1 else 0)
        if (isShared) {
            holder.iconView.setImageResource(R.mipmap.share_folder_icon);
        } else {
            holder.iconView.setImageResource(R.mipmap.folder_icon);
        }

        // Passes the entry's icon and status fields as the guid and fileId arguments.
        holder.itemView.setOnClickListener {
            listener?.onFileClicked(file.icon,file.status,isShared)
        }


    }
}
