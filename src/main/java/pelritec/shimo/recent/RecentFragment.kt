/*
 * Shows the user's recently opened files as a list, switching between an empty placeholder and the
 * list according to what a lazily built loader reports back. Row taps open a folder or document
 * screen, and long presses open a menu dialog whose actions (quit sharing, delete, rename, share,
 * star) come back to this fragment as the listener. Each server action builds its own API object,
 * sets its success and failure callbacks, then fires the request; on success it edits the
 * adapter's data and redraws only the affected row. Event bus file changes, received once the view
 * exists and until onDestroy, apply a Realm transaction and then update or remove the matching
 * row.
 */
package pelritec.shimo.recent

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import pelritec.shimo.Core.view.ConfirmDialog
import pelritec.shimo.Core.view.FileActionListener
import pelritec.shimo.Core.view.FileMenuDialog
import pelritec.shimo.Core.view.InputDialog
import pelritec.shimo.Core.api.FileApi
import pelritec.shimo.Core.hash.Logger
import pelritec.shimo.Core.hash.showToast
import pelritec.shimo.Core.event.DeleteEvent
import pelritec.shimo.Core.event.FileIdEvent
import pelritec.shimo.Core.event.OperationType
import pelritec.shimo.Core.event.PrepareRenameRequest
import pelritec.shimo.Core.event.FileChangeEvent
import pelritec.shimo.Document.DocumentActivity
import pelritec.shimo.Home.FileSource
import pelritec.shimo.Home.FileRepository
import pelritec.shimo.Home.FolderActivity
import pelritec.shimo.Home.isFolder
import pelritec.shimo.Home.OpenedFile
import pelritec.shimo.Share.CooperateActivity
import pelritec.shimo.model.FileListItem
import pelritec.shimo.model.FileEntry
import pelritec.shimo.shimowendang.BaseFragment
import pelritec.shimo.shimowendang.R
import de.greenrobot.event.EventBus
import io.realm.Realm
import org.json.JSONObject

/**
 * The fragment is its own menu listener, row listener and loader callback, so actions from all
 * three sources arrive at the methods below.
 */
class RecentFragment : BaseFragment(), FileActionListener, RecentItemListener, RecentLoadCallback {


    // region views
    private var recyclerView: RecyclerView? = null
    /**
     * The adapter's data list is changed directly by this fragment, which finds rows by position
     * and then notifies only that row.
     */
    private var adapter: RecentAdapter? = null
    private var emptyView: View? = null
    // endregion

    // region inner loader
    private val recentLoader by lazy { RecentLoader().apply { callback=this@RecentFragment } }
    // endregion

    private var openedFile: OpenedFile? = null

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflating with a null parent means no layout parameters from the container are applied
        // to the root view.
        contentView = inflater?.inflate(R.layout.fragment_recent, null)
        recyclerView = contentView?.findViewById<RecyclerView>(R.id.rv_content) as RecyclerView
        emptyView = contentView?.findViewById(R.id.layout_empty)
        recyclerView?.layoutManager = LinearLayoutManager(activity)
        adapter = RecentAdapter(inflater!!, activity)
        // Setting the listener routes row taps and long presses to onItemClick and
        // onItemLongClick.
        adapter?.listener = this
        recyclerView?.adapter = adapter
        (contentView?.findViewById<TextView>(R.id.empty_title) as TextView).text = "暂无最近打开文件"
        return contentView as View
    }


    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recentLoader.loadRecent(activity)
        // EventBus rejects a second registration of the same subscriber, so the check keeps a
        // recreated view from registering this instance twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)

        }
        // The placeholder stays visible until a non-empty result arrives, and tapping it starts
        // the load again.
        emptyView?.setVisibility(View.VISIBLE)
        recyclerView?.setVisibility(View.GONE)
        emptyView?.setOnClickListener {

            recentLoader.loadRecent(activity)
        }

    }

    /**
     * All posted events arrive here; only Delete and Update on FileChangeEvent change the list,
     * everything else is ignored.
     */
    fun onEventMainThread(event: Any) {
        if (event is FileChangeEvent) {
            Logger.info("recentfragment event bus ＝ SocketEvent", event.eventType.toString())
            when (event.eventType) {
                OperationType.Delete -> {
                    handleDeleteEvent(event)
                }
                OperationType.Update -> {
                    handleUpdateEvent(event)
                }
                else -> {
                }
            }
        }
    }

    fun handleDeleteEvent(event: FileChangeEvent) {
        // The position is taken before the transaction runs, and the file's status value is the id
        // used to find the row.
        val pos = adapter?.findPositionByFileId(event.file?.status!!) ?: -1
        // The row is removed only in the transaction's success callback, so the list does not
        // change when the transaction does not succeed.
        Realm.getDefaultInstance().executeTransaction(event.transaction, object : Realm.Transaction.Callback() {
            override fun onSuccess() {
                super.onSuccess()
                if (pos >= 0) {
                    adapter?.data?.removeAt(pos)
                    adapter?.notifyItemRemoved(pos)
                }
            }
        })


    }

    fun handleUpdateEvent(event: FileChangeEvent) {
        // When the event has no file, the lookup searches for -1 instead.
        val pos = adapter?.findPositionByFileId(event.file?.status ?: -1) ?: -1
        Realm.getDefaultInstance().executeTransaction(event.transaction, object : Realm.Transaction.Callback() {
            override fun onSuccess() {
                super.onSuccess()
                if (pos >= 0) {
                    val target = adapter?.data?.get(pos)
                    // The name prefers the event's file name, then keeps the current name,
                    // and becomes "" only when both are absent.
                    target?.name = event.file?.ownerName ?: target?.name ?: ""
                    // The favorite flag always takes the event's starred value, whatever the row
                    // showed before.
                    target?.isFavorite = event.starred
                    adapter?.notifyItemChanged(pos)

                }
            }
        })

    }


    override fun onDestroy() {
        super.onDestroy()
        // Unregistering is checked the same way registering was, and it pairs with the
        // registration in onViewCreated.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }


    companion object Factory {
        /**
         * The bundle becomes the fragment's arguments, and a null bundle leaves it with none.
         */
        fun newInstance(bundle: Bundle?): RecentFragment {
            return RecentFragment().apply {
                arguments = bundle
            }
        }
    }



    private fun removeItem(item: FileEntry) {
        // Rows are matched by comparing the model's status with the item's id field; -1
        // means no match, so a file not in the list is ignored.
        val position =adapter?.data?.indexOfFirst { item.status == it.id }?:-1
        if (position!=-1)
        {
            adapter?.data?.removeAt(position)
            adapter?.notifyItemRemoved(position)
        }
    }


    // region recent filelist listener
    override fun onQuit(file: FileEntry) {
        // The block runs only when the user confirms the dialog.
        ConfirmDialog(activity, "退出后你将无权限访问该文件", {

            val fileApi = FileApi(activity)

            // The delete event is posted before the request is sent, so subscribers hear of it
            // whatever the server replies.
            DeleteEvent(file.icon).post()
            fileApi.successCallback = success@{ json ->

                val response = JSONObject(json)
                // A reply such as {"code":0} removes the row, and any other code shows a toast and
                // keeps the row.
                if (response.getInt("code")!=0)
                {
                    showToast(this@RecentFragment, "退出共享失败")
                    return@success
                }
                else {
                    removeItem(file)
                }

            }

            // A failed request shows the same toast as a refused one and leaves the list as it
            // was.
            fileApi.failureCallback = { s, _ ->
                showToast(this@RecentFragment, "退出共享失败")

            }

            fileApi.deleteShare(file.icon)


        }).show()
    }

    override fun onDelete(file: FileEntry) {
        // The type name is used in both the confirmation text and the failure toast.
        val typeName = FileRepository.typeName(file.type)
        ConfirmDialog(activity, "你确定要删除该${typeName}吗？", {

            val fileApi = FileApi(activity)

            // As in onQuit, the event is posted before the server has answered.
            DeleteEvent(file.icon).post()
            fileApi.successCallback = success@{ json ->

                val response = JSONObject(json)
                if (response.getInt("code") != 0) {
                    showToast(this@RecentFragment, "删除${typeName}失败")
                } else {
                    removeItem(file)
                }

            }

            fileApi.failureCallback = { s, _ ->
                showToast(this@RecentFragment, "删除${typeName}失败")

            }

            fileApi.delete(file.icon)


        }).show()
    }

    override fun onItemClick(item: FileListItem?, position: Int) {
        // The item must yield a FileEntry; null or any other type fails this cast.
        val file = item?.toFileEntry() as FileEntry
        // A missing path is passed to the document screen as an empty preview.
        val preview = file.path ?: ""
        // Folders open their own screen and return early, so openedFile is not changed for them.
        if (file.isFolder) {
            startActivity(FolderActivity.createIntent(activity, file))
            return
        }
        val targetIntent = DocumentActivity.createIntent(activity,
                file.icon ?: "",
                file.status,
                file.ownerName,
                FileRepository.fileAction(file),
                preview,
                true,
        type = file.type)
        Logger.debug("open file with", "position = $position and file id = ${file.status}")
         openedFile = OpenedFile(file.icon ?: "")
        startActivityForResult( targetIntent, FolderActivity.requestDocument)
    }

    override fun onRecentLoaded(list: ArrayList<FileListItem>) {
        // Emptiness is checked on the sorted list. When it is empty the adapter keeps its old data
        // and is only hidden.
        val newData = recentLoader.sortWithHeaders(list)
        if (newData.isEmpty()) {
            emptyView?.setVisibility(View.VISIBLE)
            recyclerView?.setVisibility(View.GONE)
        } else {
            emptyView?.setVisibility(View.GONE)
            recyclerView?.setVisibility(View.VISIBLE)
            adapter?.data = newData
            adapter?.notifyDataSetChanged()
        }

    }

    override fun onItemLongClick(item: FileListItem?) {
        val fileItem = item?.toFileEntry() as FileEntry
        // Menu entries come from the file's allowed actions with RECENT as the source, and each
        // choice returns to one of the on* methods here.
        val dialog = FileMenuDialog(activity, FileRepository.fileAction(fileItem), fileItem, FileSource.RECENT)
        dialog.menuListener = this
        dialog.show()
    }

    override fun onMove(file: FileEntry) {

    }

    override fun onRename(file: FileEntry) {
        // The input starts with the current name, and the block gets the text the user entered.
        InputDialog(activity, "重命名${FileRepository.typeName(file.type)}", file.ownerName, { newName ->

            if (newName.count() > 40) {
                showToast(this@RecentFragment, "名字不能超过40")
                return@InputDialog
            }



            val fileApi = FileApi(activity)
            // This event is posted before the request, so subscribers get it even if the rename
            // then fails.
            PrepareRenameRequest(file.icon).post()

            fileApi.successCallback = success@{ json ->

                val response = JSONObject(json)
                val code = response.getInt("code")
                if (code == 0) {
                    // The Realm object is renamed first, and the list row then copies its name
                    // from that object.
                    Realm.getDefaultInstance().executeTransaction { file.ownerName = newName }

                    val index = adapter?.data?.indexOfFirst { file.status == it.id } ?: -1
                    if (index != -1) {
                        adapter?.data?.get(index)?.name = file.ownerName
                        adapter?.notifyItemChanged(index)
                    }

                } else {
                    showToast(this@RecentFragment, "重命名失败")
                }

            }
            fileApi.failureCallback = { json, _ ->
                showToast(this@RecentFragment, "重命名失败")

            }
            fileApi.rename(newName, file.icon)
        }).show()
    }

    override fun onShare(file: FileEntry) {
        // The status value is passed to the share screen as a string.
        startActivity(CooperateActivity.createIntent(activity, file.icon, file.status.toString()))
    }

    override fun onCopy(file: FileEntry) {

    }

    /**
     * Starring has no confirmation: the request asks for the opposite of pinned, and a null pinned
     * counts as false, so it sends true.
     */
    override fun onFavour(file: FileEntry) {
        val fileApi = FileApi(activity)
        fileApi.successCallback = success@{ json ->
            activity.runOnUiThread {

                // This event is posted on every success, even when the file has no row in the
                // list.
                FileIdEvent(file.status).post()
                val index = adapter?.data?.indexOfFirst { file.status == it.id } ?: -1
                if (index != -1) {
                    val realm = Realm.getDefaultInstance()
                    realm.beginTransaction()
                    // Pinned is flipped locally (null or false becomes true, true becomes false),
                    // but only when the file's row is in the list.
                    file.pinned = file.pinned != true
                    realm.commitTransaction()


                    adapter?.data?.get(index)?.isFavorite = file.pinned == true
                    adapter?.notifyItemChanged(index)
                }
            }

        }

        fileApi.setStarred(file.icon, file.pinned != true)
    }
    // endregion
}
