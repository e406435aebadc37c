/*
 * Lists a shared file's collaborators and lets a long press remove one. The host passes members in
 * through setMembers, which switches between the list and a lazily built empty view. onViewCreated
 * wires up a MemberAdapter with this fragment as its listener. A long click goes to confirmDelete,
 * which refuses the creator and the current user, asks for confirmation and then calls
 * deleteMember, whose success callback removes the row locally. The index given to newInstance is
 * kept in arguments and only appears in log lines.
 */
package pelritec.shimo.Share

import android.os.Bundle
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import pelritec.shimo.Core.api.ShareApi
import pelritec.shimo.Core.hash.Logger
import pelritec.shimo.Core.hash.showToast
import pelritec.shimo.Core.view.ConfirmDialog
import pelritec.shimo.model.MemberInfo
import pelritec.shimo.shimowendang.AppSettings
import pelritec.shimo.shimowendang.BaseFragment
import pelritec.shimo.shimowendang.R

//协作fragment代理
class CooperateFragment : BaseFragment(), MemberActionListener {
    /**
     * Built on first access, which happens in onViewCreated through showEmptyView, after
     * onCreateView has set contentView. The cast to TextView throws if contentView or the label is
     * missing. The label text is set only once, here.
     */
    private val emptyLayoutDelegate = lazy {
        val view = contentView?.findViewById<View>(R.id.empty_folder_layout)

        val label = contentView?.findViewById<View>(R.id.empty_title) as TextView
        label.text = "暂无协作成员"

        view
    }

    private val emptyLayout get() = emptyLayoutDelegate.value

    //协作成员RecycleView
    private var recyclerView: RecyclerView? = null

    //协作成员适配器
    private var adapter: MemberAdapter? = null

    //layoutManager
    private var layoutManager: LinearLayoutManager? = null

    //list的index索引
    private var listIndex: Int? = null

    companion object {
        private var TAG = "cooperate.fragment"

        fun newInstance(index: Int): CooperateFragment {
            val args = Bundle()
            args.putInt("index", index)

            val fragment = CooperateFragment()
            fragment.arguments = args

            return fragment
        }

        fun getLogTag(): String {
            return TAG
        }
    }

    /**
     * 处理删除协助成员方式
     */
    private fun deleteMember(memberId: Int) {
        val api = ShareApi(activity)

        api.setTitleRaw("删除中")
        api.successCallback = {
            // Here memberId is a getPageCount value, not a list index, so the row holding it has
            // to be searched for.
            var index: Int = -1
            val members = adapter?.members

            members?.let {
                // Linear search by id. index stays -1 when the adapter's list is null or the
                // member is no longer in it, and then nothing is changed.
                for (i in 0 until members.size) {
                    if (members[i].id == memberId) {
                        index = i
                        break
                    }
                }
            }

            if (index != -1) {
                adapter?.members?.removeAt(index)
                adapter?.notifyItemRemoved(index)

                // If the adapter is null, the count falls back to index + 1, so the loop covers
                // just one position.
                val count = adapter?.itemCount ?: index + 1

                // Rows after the removed one shift up, so each is rebound. For example, with five
                // members and a delete at index 1, itemCount becomes 4 and rows 1 to 3 are
                // notified. Deleting the last row (index 4) gives the range 4..3, which is empty.
                for (i in index..(count - 1)) {
                    adapter?.notifyItemChanged(i)
                }
            }
        }
        api.failureCallback = { json, code -> showToast(this, "删除失败") }

        // The cast throws ClassCastException unless the host activity is a CooperateActivity.
        api.removeCollaborator((activity as CooperateActivity).guid, memberId, AppSettings.getAccessToken())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        contentView = inflater.inflate(R.layout.fragment_member, container, false)

        recyclerView = contentView?.findViewById<RecyclerView>(R.id.member_fragment_recyclerView)

        return contentView as View
    }

    /**
     * 删除协作成员确认
     */
    fun confirmDelete(position: Int) {
        // get throws when position is outside the list. member is null only when the adapter or
        // its list is null.
        val member = adapter?.members?.get(position)

        // Only members that are not the creator and whose id differs from the current user id
        // get a dialog. All others are only logged.
        if ((member == null || !member.isCreator) && member?.id.toString() != AppSettings.getUserId()) {
            val context = activity
            val dialog = ConfirmDialog(context, "确定删除「${member?.name ?: ""}」吗?", {
                // -1 is sent when member is null.
                deleteMember(member?.id ?: -1)
            }, true)

            dialog.show()
        } else {
            Logger.error("delete error", "不能删除管理员和自己")
        }
    }

    //响应fragment创建完成操作事件
    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // arguments are set by newInstance. A fragment created another way has none, and this
        // dereference fails.
        listIndex = arguments.getInt("index")

        adapter = MemberAdapter(activity, activity.layoutInflater)
        layoutManager = LinearLayoutManager(activity)

        recyclerView?.adapter = adapter
        recyclerView?.itemAnimator = DefaultItemAnimator()
        recyclerView?.layoutManager = layoutManager
        adapter?.listener = this

        showEmptyView(true)
    }

    /**
     * 设置文件列表
     */
    fun setMembers(list: ArrayList<MemberInfo>?) {
        if (list != null && !list.isEmpty()) {
            showEmptyView(false)

            // deleteMember later removes rows from this same list through the adapter, so the list
            // passed in must stay mutable.
            adapter?.members = list
            adapter?.notifyDataSetChanged()
        } else {
            showEmptyView(true)
        }
    }

    /**
     * 是否显示emptyLayout
     */
    fun showEmptyView(show: Boolean) {
        if (show) {
            recyclerView?.visibility = View.GONE
            emptyLayout?.visibility = View.VISIBLE
        } else {
            recyclerView?.visibility = View.VISIBLE
            emptyLayout?.visibility = View.GONE
        }
    }

    //协作成员列表项目单击事件
    override fun onMemberClick(position: Int) {
        Logger.info(getLogTag(), "itemClick:" + position + ",context:" + activity.javaClass.name + ",index:" + listIndex)
    }

    //协作成员列表项目长按删除事件
    override fun onMemberLongClick(position: Int) {
        Logger.info(getLogTag(), "longClick:" + position + ",context:" + activity.javaClass.name + ",index:" + listIndex)
        confirmDelete(position)
    }
}
