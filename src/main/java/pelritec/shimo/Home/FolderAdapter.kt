/*
 * RecyclerView adapter that draws FileEntry rows and forwards taps and long presses to a
 * FolderItemListener. The owner sets items and listener and makes every notify call itself; the
 * adapter never reloads data. Each bind picks the row icon from the entry's type, whether it
 * counts as private, and whether it is pinned. findPositionByFileId maps a file id to a row index
 * for targeted notifications.
 */
package pelritec.shimo.Home

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import pelritec.shimo.Core.hash.Logger
import pelritec.shimo.model.FileEntry
import pelritec.shimo.shimowendang.R
import io.realm.Realm

class FolderAdapter(private val inflater: LayoutInflater, private val folderId: Int, private val realm: Realm) : RecyclerView.Adapter<FolderViewHolder>()  {

    var items: MutableList<FileEntry>? = null
    override fun getItemCount(): Int {
        return items?.size ?: 0
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): FolderViewHolder? {
        val view = inflater.inflate(R.layout.item_home, null)
        return FolderViewHolder(view)
    }

    override fun onBindViewHolder(holder: FolderViewHolder, position: Int) {
        items?.run {
            val item = this[position]
            // Entries whose revision is ROOT_ID use a threshold of 1, and others use 0; a
            // pageCount at or below the threshold marks the entry private. Example: a root entry
            // with pageCount 1 is private, but a child entry with pageCount 1 is not.
            val privateThreshold = if (item.revision == FileRepository.ROOT_ID) 1 else 0
            holder.titleView.text = item.ownerName

            holder.itemView.setOnClickListener {
                listener?.onItemClick(item,position)
            }
            holder.itemView.setOnLongClickListener {
                listener?.onItemLongClick(item)
                true
            }

            val isPrivate = item.pageCount<=privateThreshold
            val isFavour = item.pinned == true
            Logger.info("file info","is private = $isPrivate" +",  is favour = $isFavour")
            holder.arrowView.visibility = if (item.type== FileRepository.FOLDER_TYPE) View.VISIBLE else View.INVISIBLE

            // Only folder, doc and sheet types set an image. For any other type the view keeps the
            // drawable it last showed.
            when(item.type) {
                FileRepository.FOLDER_TYPE -> holder.iconView.setImageResource(if (isPrivate) {if (isFavour) R.mipmap.folder_favour_icon else R.mipmap.folder_icon} else {if (isFavour) R.mipmap.folder_share_favour_icon else R.mipmap.share_folder_icon})
                FileRepository.DOC_TYPE -> holder.iconView.setImageResource(if (isPrivate) {if (isFavour) R.mipmap.doc_favour_icon else R.mipmap.doc_icon} else {if (isFavour) R.mipmap.doc_share_favour_icon else R.mipmap.share_doc_icon})
                FileRepository.SHEET_TYPE -> holder.iconView.setImageResource(if (isPrivate) {if (isFavour) R.mipmap.spreadsheet_favour_icon else R.mipmap.spreadsheet_icon} else {if (isFavour) R.mipmap.spreadsheet_share_favour_icon else R.mipmap.share_spreadsheet_icon})
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        return super.getItemViewType(position)
    }

    var listener: FolderItemListener? = null

    /**
     * Returns the index of the first item whose status equals fileId, or -1 when there is no match
     * or items is null.
     */
    fun findPositionByFileId(fileId:Int) : Int {
        items?.run {
            var i = 0
            this@run.forEach { item ->
                                if (item.status==fileId) {
                                    // This return leaves findPositionByFileId itself, because
                                    // forEach is inline.
                                    return i
                                }
                i++
            }
            return -1
        }
        return -1
    }
}
