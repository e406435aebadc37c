/*
 * Shows who a file is shared with and lets the user add or remove members. onCreate stores the
 * file's guid and id in the shared ContactSearch instance. Each onStart and onRestart then calls
 * fetchMembers, which loads contacts, then the share list, and fills the member list, its count
 * label and the excluded ids. A long press on a member asks for confirmation, then deletes the
 * share on the server. The list changes only in the success callback. onDestroy resets the shared
 * instance.
 */
package pelritec.shimo.Share

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import pelritec.shimo.Core.api.ShareApi
import pelritec.shimo.Core.hash.Logger
import pelritec.shimo.Core.model.ContactSearch
import pelritec.shimo.Core.view.ConfirmDialog
import pelritec.shimo.Home.FileRepository
import pelritec.shimo.Share.adapter.ShareMemberAdapter
import pelritec.shimo.model.Contact
import pelritec.shimo.model.ContactListParser
import pelritec.shimo.shimowendang.AppSettings
import pelritec.shimo.shimowendang.BaseAppCompatActivity
import pelritec.shimo.shimowendang.R

class SharedActivity : BaseAppCompatActivity() {
    private var memberListView: ListView? = null
    private var memberCountView: TextView? = null
    private var fileGuid: String? = null
    val dataManager: ContactSearch = ContactSearch.getInstance()
    /**
     * Created on first use; loadMembers assigns its members and deleteMember removes from them.
     */
    private val memberAdapter: ShareMemberAdapter by lazy { ShareMemberAdapter(layoutInflater) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_share)

        val bundle = intent.extras
        // The extras are required, since bundle!! throws without them. deleteMember and
        // fetchMembers read the guid back from dataManager.fileGuid, not from fileGuid.
        fileGuid = bundle!!.getString(FileRepository.GUID_KEY)
        val fileId = bundle.getString(FileRepository.FILE_ID_KEY)
        // ContactSearch is a singleton, so these values are seen by every getInstance() caller,
        // CooperateContactAdapter included, until onDestroy calls reset.
        dataManager.fileId = fileId
        dataManager.fileGuid = fileGuid

        val toolbar = findViewById(R.id.share_tool_bar) as Toolbar
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)

        memberListView = findViewById(R.id.share_member_listView) as ListView
        // The position goes straight to confirmDeleteAt, which uses it as the index into the
        // adapter's members.
        memberListView!!.onItemLongClickListener = object : AdapterView.OnItemLongClickListener {
            override fun onItemLongClick(parent:AdapterView<*>?,view:View?,position:Int,id:Long):Boolean{
                confirmDeleteAt(position)
                return true
            }
        }
        memberCountView = findViewById(R.id.share_member_count_textView) as TextView
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_share_member, menu)
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        // Calls reset on the shared instance after this screen set fileId, fileGuid, contactMap
        // and excludedIds on it.
        dataManager.reset()
        Logger.info(tag, "current contact Data source already destroy")
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
           R.id.add_share_member_item -> {
                openShareMethod()
            }
        }
        // Every item is reported as handled, including ids not matched above.
        return true
    }

    fun confirmDeleteAt(position: Int) {
        val member = memberAdapter.getMember(position)
        // The owner and the member whose id matches the stored user id are never removed;
        // the attempt is only logged.
        if (member.owner || member.id.toString() == AppSettings.getUserId()) {
            Logger.info("delete error", "不能删除管理员和自己")
            return
        }

        // The lambda is handed to ConfirmDialog; deleteMember runs only if the dialog invokes it.
        ConfirmDialog(this, "确定删除\"${member.name}\"的共享吗?", {
            deleteMember(member, position)
        }).show()

    }

    private fun deleteMember(member: Contact, position: Int) {
        // Reads the guid from the shared instance; with none, no request is sent and only a log
        // line is written.
        val guid = dataManager.fileGuid
        if (guid != null) {
            val dataProvider = ShareApi(this)
            dataProvider.setTitleRaw("删除中")
            // The list, count label and adapter change only after the server reports success.
            // position is the one captured at the long press, so it indexes the list as it was
            // then; e.g. deleting row 2 of 5 leaves 4 members and the label shows 4.
            dataProvider.successCallback = {
                memberAdapter.members.removeAt(position)
                memberCountView?.text = "${memberAdapter.members.size}位协作成员"
                memberAdapter.notifyDataSetChanged()
            }
            dataProvider.deleteShare(guid, member.id)
        } else {
            Logger.info("delete share", "but current file guid == null")
        }
    }

    override fun onStart() {
        super.onStart()
        // Reloads the member list each time the activity becomes visible.
        fetchMembers()
    }

    override fun onRestart() {
        super.onRestart()
        fetchMembers()
    }

    fun loadMembers(guid: String) {
        val dataProvider = ShareApi(this)
        // Parses the response against contactMap, falling back to an empty map if fetchMembers
        // stored none.
        dataProvider.successCallback = {
            val members = ContactListParser(it).getContacts(dataManager.contactMap ?: HashMap())
            if (members.size > 0) {
                memberAdapter.members = members
                // The adapter is attached only here, so the list stays empty until the first
                // non-empty share list arrives.
                memberListView?.adapter = memberAdapter
                memberAdapter.notifyDataSetChanged()
                memberCountView?.setText("${memberAdapter.count}位协作成员")
                // Member ids become excludedIds, so CooperateContactAdapter hides the select
                // marker for people who already share the file; e.g. members with ids 3 and 7 give
                // [3, 7].
                val ids = ArrayList<Int>(members.size)
                members.forEach { ids.add(it.id) }
                dataManager.excludedIds = ids
            }
        }
        // Requests the share list for guid; the callback above handles the response.
        dataProvider.createShare(guid)
    }

    /**
     * Makes two chained requests: the contact list first, then this file's share list, which is
     * parsed against contactMap.
     */
    fun fetchMembers() {
        val dataProvider = ShareApi(this)
        dataProvider.setTitleRaw("加载中")
        // A null guid is sent as an empty string, so the second request is still made.
        dataProvider.successCallback = {
            dataManager.contactMap = ContactListParser(it).contactMap
            val guid = dataManager.fileGuid
            loadMembers(guid ?: "")
        }
        dataProvider.listContacts()
    }

    private fun openShareMethod() {
        // Without a guid, the add-member item does nothing.
        if (fileGuid != null)
            startActivity(ShareMethodActivity.createIntent(this, fileGuid!!))
    }

    companion object {
        private val logTag = "share.activity"
        val tag: String
            get() {
                return logTag
            }

        /**
         * Builds the intent onCreate expects: both keys go into the extras bundle, which onCreate
         * reads with bundle!!.
         */
        fun newIntent(context: Context, guid: String,
                      fileId: String): Intent {
            var intent = Intent(context,
                    SharedActivity::class.java)
            var bundle = Bundle()
            bundle.putString(FileRepository.GUID_KEY, guid)
            bundle.putString(FileRepository.FILE_ID_KEY, fileId)
            intent.putExtras(bundle)
            return intent
        }
    }
}
