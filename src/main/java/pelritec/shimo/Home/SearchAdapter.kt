/*
 * Holds the current search result list and binds it into item_home rows, with an icon chosen by
 * file type and an arrow for folders. A scroll listener added at construction calls onLoadMore
 * when the last row comes into view. The loading flag then blocks further calls until the caller
 * runs finishLoading.
 */
package pelritec.shimo.Home

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import pelritec.shimo.model.FileEntry
import pelritec.shimo.shimowendang.R
import io.realm.Realm

/**
 * Search results in item_home rows. Scrolling to the last row asks the search listener for the
 * next page once, until finishLoading.
 */
class SearchAdapter(private val inflater: LayoutInflater, private val parentId: Int, private val realm: Realm,
                    recyclerView: RecyclerView) : RecyclerView.Adapter<FolderViewHolder>() {

    private var files: MutableList<FileEntry>? = null
    private var fileListener: FolderItemListener? = null
    private var searchListener: OnSearchListener? = null
    private var page = 0
    private var pageCount = 0
    /**
     * Set by the scroll listener and cleared only by finishLoading.
     */
    private var loading = false

    init {
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(view: RecyclerView?, dx: Int, dy: Int) {
                // Only a LinearLayoutManager is checked. With any other layout manager, no more
                // pages are ever requested.
                val manager = view?.layoutManager as? LinearLayoutManager ?: return
                // With 20 rows, the call fires when position 19 is the last one visible.
                if (!loading && itemCount > 0 && manager.findLastVisibleItemPosition() == itemCount - 1) {
                    loading = true
                    searchListener?.onLoadMore()
                }
            }
        })
    }

    fun setOnFileActionListener(listener: FolderItemListener) {
        fileListener = listener
    }

    fun setOnSearchListener(listener: OnSearchListener) {
        searchListener = listener
    }

    fun setPage(page: Int) {
        this.page = page
    }

    fun setPageCount(pageCount: Int) {
        this.pageCount = pageCount
    }

    fun setFiles(files: MutableList<FileEntry>?) {
        // Only swaps the reference. The rows change once the caller notifies the adapter.
        this.files = files
    }

    fun getFiles(): MutableList<FileEntry>? {
        return files
    }

    fun finishLoading() {
        loading = false
    }

    override fun getItemCount(): Int {
        return files?.size ?: 0
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): FolderViewHolder {
        return FolderViewHolder(inflater.inflate(R.layout.item_home, parent, false))
    }

    override fun onBindViewHolder(holder: FolderViewHolder, position: Int) {
        val file = files!![position]
        holder.titleView.text = file.ownerName
        // INVISIBLE keeps the arrow's space, so rows line up whether or not they are folders.
        holder.arrowView.visibility = if (file.isFolder) View.VISIBLE else View.INVISIBLE
        holder.iconView.setImageResource(when (file.type) {
            FileRepository.FOLDER_TYPE -> R.mipmap.folder_icon
            FileRepository.SHEET_TYPE -> R.mipmap.spreadsheet_icon
            else -> R.mipmap.doc_icon
        })
        holder.itemView.setOnClickListener { fileListener?.onItemClick(file, position) }
    }
}
