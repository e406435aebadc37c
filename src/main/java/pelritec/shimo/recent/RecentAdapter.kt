/*
 * Shows the recent-file list in a RecyclerView as one flat list that mixes header entries and file
 * entries, picking the row type from each entry's isHeader flag. onCreateViewHolder inflates a
 * header layout or a content layout for each type. onBindViewHolder gives a header its period
 * label, and gives a row its name, folder arrow, divider and an icon chosen from type, share count
 * and favorite flag. Clicks and long clicks go to the listener, and findPositionByFileId maps an
 * id back to an index in the same list.
 */
package pelritec.shimo.recent

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import pelritec.shimo.Home.FileRepository
import pelritec.shimo.model.FileListItem
import pelritec.shimo.shimowendang.R

/**
 * 最近文件列表适配器
 */
class RecentAdapter(private val inflater: LayoutInflater, private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Flat list read by every count, type and bind call; null counts as zero rows. Assigning it
     * does not refresh the view by itself.
     */
    var data: ArrayList<FileListItem>? = null
    /**
     * Receives row gestures; while null, clicks and long clicks do nothing.
     */
    var listener: RecentItemListener? = null

    override fun getItemCount(): Int {
        return data?.let {
            return it.size
        } ?: 0
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        if (getItemViewType(position) == TYPE_HEADER) {// header
            val dateViewHolder: RecentHeaderViewHolder? = holder as RecentHeaderViewHolder
            data?.get(position).apply {
                // A null entry, or a format not listed here, falls to the else branch and shows
                // the today label, the same label used for FORMAT_DEFAULT.
                when (this?.dateFormat) {
                    FileListItem.FORMAT_FULL -> {// 30天前
                        dateViewHolder?.dateView?.text = "三十天前"
                    }
                    FileListItem.FORMAT_LONG -> {// 30天内
                        dateViewHolder?.dateView?.text = "三十天内"
                    }
                    FileListItem.FORMAT_SHORT -> {// 1周内
                        dateViewHolder?.dateView?.text = "七天内"
                    }
                    FileListItem.FORMAT_RELATIVE -> {// 昨天
                        dateViewHolder?.dateView?.text = "昨天"
                    }
                    else -> {// 今天
                        dateViewHolder?.dateView?.text = "今天"
                    }
                }
            }
        } else {// item
            val itemHolder: RecentViewHolder = holder as RecentViewHolder
            val item: FileListItem? = data?.get(position)
            val isRootFolder:Boolean = item?.parentId == FileRepository.ROOT_ID
            // True when shareCount is at most 1 for items whose parentId is ROOT_ID, and at most 0
            // otherwise; a null item counts as 0. When true, the plain icons are used below;
            // otherwise the share icons are used.
            val isPrivate: Boolean = (item?.shareCount ?: 0) <= if (isRootFolder) 1 else 0
            val isFavorites: Boolean = item?.isFavorite ?: false

            // The divider shows only when another content row follows in the same group: for
            // [header, a, b, header, c], a gets a divider, b does not because a header follows,
            // and c does not because it is last.
            if (position != itemCount - 1 && getItemViewType(position + 1) != TYPE_HEADER) {
                itemHolder.dividerView.visibility = View.VISIBLE
            } else {
                itemHolder.dividerView.visibility = View.GONE
            }


            itemHolder.titleView.text = item?.name ?: ""
            // INVISIBLE keeps the arrow's space in the layout, so file and folder titles line up.
            itemHolder.arrowView.visibility = if (item?.type == FileRepository.FOLDER_TYPE) View.VISIBLE else View.INVISIBLE

            // The entry is read from data again at click time, using the position captured when
            // the row was bound, and is passed on with that position.
            itemHolder.itemView.setOnClickListener {
                listener?.onItemClick(data?.get(position), position)
            }
            itemHolder.itemView.setOnLongClickListener {
                listener?.onItemLongClick(data?.get(position))
                // Returning true marks the long click as consumed.
                true
            }
            // Each type has four icon variants: plain or shared, chosen by isPrivate, and each
            // with or without the favorite mark.
            when (item?.type) {
                FileRepository.FOLDER_TYPE->{
                    itemHolder.iconView.setImageResource(if (isPrivate) if(isFavorites){R.mipmap.folder_favour_icon}else{R.mipmap.folder_icon} else if(isFavorites){R.mipmap.folder_share_favour_icon}else{R.mipmap.share_folder_icon})
                }
                FileRepository.DOC_TYPE->{
                    itemHolder.iconView.setImageResource(if (isPrivate) if(isFavorites){R.mipmap.doc_favour_icon}else{R.mipmap.doc_icon} else if(isFavorites){R.mipmap.doc_share_favour_icon}else{R.mipmap.share_doc_icon})
                }
                FileRepository.SHEET_TYPE->{
                    itemHolder.iconView.setImageResource(if (isPrivate) if(isFavorites){R.mipmap.spreadsheet_favour_icon}else{R.mipmap.spreadsheet_icon} else if(isFavorites){R.mipmap.spreadsheet_share_favour_icon}else{R.mipmap.share_spreadsheet_icon})
                }
            }
        }
    }

    /**
     * Any position whose entry is null or not flagged as a header is treated as content.
     */
    override fun getItemViewType(position: Int): Int {
        return if (data?.get(position)?.isHeader == true) {
            TYPE_HEADER
        } else {
            TYPE_CONTENT
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == TYPE_HEADER) {
            val view: View = inflater.inflate(R.layout.item_recent_header, null)
            RecentHeaderViewHolder(view)
        } else {
            val view: View = inflater.inflate(R.layout.item_recent_content, null)
            RecentViewHolder(view)
        }
    }

    /**
     * 查找当前item的position
     */
    fun findPositionByFileId(fileId: Int): Int {
        // A linear scan for the first entry whose id field matches. It returns that index in
        // data, headers included, or -1 when nothing matches or data is null.
        return data?.let {
            var result: Int = -1
            for (index in 0 until it.size) {
                if (it[index].id == fileId) {
                    result = index
                    break
                }
            }
            return@let result
        } ?: -1
    }


    companion object {
        /**
         * Both values are returned by getItemViewType and checked in onCreateViewHolder and
         * onBindViewHolder, which keeps each holder class paired with the binding branch that
         * casts to it.
         */
        const val TYPE_HEADER: Int = 1
        const val TYPE_CONTENT: Int = 0
    }
}
