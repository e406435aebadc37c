/*
 * Shows one member list, chosen by the page type that newInstance stores in the fragment
 * arguments. onCreateView builds the RecyclerView, the adapter and the empty placeholder once, and
 * every call then runs loadMembers. loadMembers asks TeamMembersApi for the list that matches the
 * page type. The success callback parses the JSON array into MemberInfo objects, shows either the
 * list or the placeholder, and reports the size to listener. The failure callback shows a toast
 * and the placeholder. Both callbacks share the loading flag, so each page has at most one request
 * in flight.
 */
package pelritec.shimo.Business

import android.content.Context
import android.os.Bundle
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import pelritec.shimo.Core.api.TeamMembersApi
import pelritec.shimo.Core.hash.Logger
import pelritec.shimo.Core.hash.showToast
import pelritec.shimo.model.MemberInfo
import pelritec.shimo.shimowendang.BaseFragment
import pelritec.shimo.shimowendang.R
import org.json.JSONArray

class MemberFragment: BaseFragment(), ItemActionListener {

    companion object {
        const val PAGE_TYPE_KEY = "page_type"
        val tag = "member.fragment"

        /**
         * The type is kept in the arguments Bundle, which the framework restores when it recreates
         * the fragment.
         */
        fun newInstance(type: Int) : MemberFragment {
            var arg = Bundle()
            arg.putInt(PAGE_TYPE_KEY,type)
            var frag = MemberFragment()
            frag.arguments = arg
            return frag
        }
    }

    /**
     * These lazy lookups need contentView to be set before first use. emptyTitle throws if the view
     * is missing.
     */
    private val emptyLayout: View? by lazy {contentView?.findViewById(R.id.empty_folder_layout)}
    private val emptyTitle: TextView by lazy {contentView?.findViewById(R.id.empty_title) as TextView}
    private var recyclerView: RecyclerView? = null
    private var adapter: MemberListAdapter? = null
    private var layoutManager: LinearLayoutManager? = null

    /**
     * Stays null until onCreateView reads the arguments.
     */
    private var pageType: Int? = null
    var listener: MemberCountListener? = null
    /**
     * Set to true just before a request and reset to false first thing in either callback.
     */
    private var loading: Boolean = false


    // Mark: - parse member list json
    private fun parseMembers(response: String) : ArrayList<MemberInfo> {

        val memberList: ArrayList<MemberInfo> = ArrayList()
        // An empty response yields an empty list, so the caller shows the placeholder and reports
        // a count of 0.
        if (response.isNotEmpty()) {
            val jsonArray = JSONArray(response)
            for(i in 0 until jsonArray.length()){
                val jsonObject = jsonArray.getJSONObject(i)
                val member = MemberInfo().apply {
                    id = jsonObject.optInt("id")
                    avatar = jsonObject.optString("avatar")
                    name = jsonObject.optString("name")
                    status = jsonObject.optInt("status")
                    email = jsonObject.optString("email")
                    teamRole = jsonObject.optString("team_role")
                    teamId = jsonObject.optInt("team_id")
                    lastVisit = jsonObject.optString("last_visit")
                }

                memberList.add(member)
            }
        }

        return memberList

    }

    // Mark: - fragment cycle life
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                               savedInstanceState: Bundle?): View {


        // Mark: only one time init graphic view and signal callback. load data n times
        if (contentView == null ) {
            // The view is built only once. Later calls reuse contentView and only reload the data.
            contentView = inflater.inflate(R.layout.fragment_member, container, false)

            // The cast throws if the layout has no RecyclerView with this id.
            recyclerView = contentView?.findViewById(R.id.member_fragment_recyclerView) as RecyclerView

            // getInt returns 0 when the key is absent, which is TAB_BUSINESS.
            pageType = arguments.getInt(PAGE_TYPE_KEY)

            when (pageType) {
                BusinessFragment.TAB_BUSINESS -> emptyTitle.setText(R.string.business_empty_0)
                BusinessFragment.TAB_EXTERNAL -> emptyTitle.setText(R.string.business_empty_1)
                BusinessFragment.TAB_DISABLE -> emptyTitle.setText(R.string.business_empty_2)
            }

            // The placeholder stays visible until a load returns data. Tapping it retries, and the
            // loading guard drops taps while a request is running.
            emptyLayout?.visibility = View.VISIBLE
            emptyLayout?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    loadMembers()
                }
            })

            layoutManager = LinearLayoutManager(activity as Context)
            adapter = MemberListAdapter(activity as Context, activity.layoutInflater)

            // Row clicks come back to onItemClick and onItemLongClick.
            adapter?.listener = this

            recyclerView?.adapter = adapter
            recyclerView?.itemAnimator = DefaultItemAnimator()
            recyclerView?.layoutManager = layoutManager
        }

        // Runs on every onCreateView, including when the cached view is reused.
        loadMembers()

        return contentView as View
    }


    // Mark: - load members
    fun loadMembers() {
        // A call made while a request is in flight is dropped, not queued.
        if (!loading) {
            loading = true
            // Each load creates a new API object. The callbacks are assigned in the first apply,
            // before the second apply starts the request, so they are in place when the response
            // arrives.
            TeamMembersApi(activity as Context).apply {
                successCallback = { response: String ->
                    loading = false
                    val members = parseMembers(response)
                    if (members.isEmpty()) {
                        emptyLayout?.visibility = View.VISIBLE
                        // On an empty result, the adapter keeps its previous members but the list
                        // is hidden.
                        recyclerView?.visibility = View.GONE
                    } else {
                        emptyLayout?.visibility = View.GONE
                        recyclerView?.visibility = View.VISIBLE
                        // The list is replaced as a whole, so notifyDataSetChanged redraws every
                        // row.
                        adapter?.members = members
                        adapter?.notifyDataSetChanged()
                    }
                    when (pageType) {
                        // The count is reported even when it is zero, so the tab label reads
                        // "(0)".
                        BusinessFragment.TAB_BUSINESS -> listener?.onBusinessCount(members.size)
                        BusinessFragment.TAB_EXTERNAL -> listener?.onExternalCount(members.size)
                        BusinessFragment.TAB_DISABLE -> listener?.onDisabledCount(members.size)
                    }
                }
                // On failure, the adapter data is left as it is, and only the visibility switches
                // to the placeholder.
                failureCallback = { status: String, statusCode: Int ->
                    loading = false
                    showToast(this@MemberFragment, "网络错误")
                    emptyLayout?.visibility = View.VISIBLE
                    recyclerView?.visibility = View.GONE
                }
            }.apply {
                // The page type picks the endpoint. A type outside the three tabs sends no
                // request.
                when (pageType) {
                    BusinessFragment.TAB_BUSINESS -> listMembers()
                    BusinessFragment.TAB_EXTERNAL -> listOutsiders()
                    BusinessFragment.TAB_DISABLE -> listDisabledMembers()
                }
            }
        }
    }

    override fun onItemClick(position: Int) {
        // Only logs the position, the hosting activity class and the page type.
        Logger.info(MemberFragment.tag, "itemClick:" + position + ",context:"+ activity.javaClass.name + ",index:" + pageType)
    }

    override fun onItemLongClick(position: Int) {
        Logger.info(MemberFragment.tag, "longClick:" + position + ",context:"+ activity.javaClass.name + ",index:" + pageType)
    }
}
