/*
 * Shows a shared file's recent contacts so the user can pick some and invite them as
 * collaborators. onCreate stores the file id and guid in the ContactSearch model, then starts two
 * independent requests. One fetches the contact map and then the current collaborators, whose ids
 * become model.excludedIds. The other fills the adapter with recent contacts. Picks arrive through
 * onContactSelected into pickedIds, the menu's add item sends them with the file id, and onDestroy
 * resets the model.
 */
package pelritec.shimo.Share

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuItem

import pelritec.shimo.Core.api.ShareApi
import pelritec.shimo.Core.hash.showToast
import pelritec.shimo.Core.model.ContactSearch
import pelritec.shimo.Home.FileRepository
import pelritec.shimo.model.ContactListParser
import pelritec.shimo.shimowendang.R

class CooperateAddActivity : AppCompatActivity(), ContactSelectListener {
    /**
     * Looked up lazily on first access, so it may be read only after setContentView has run in
     * onCreate.
     */
    private val recyclerViewDelegate = lazy { findViewById(R.id.cooperate_add_recyclerView) as RecyclerView }
    private val recyclerView get() = recyclerViewDelegate.value

    //协作成员列表适配器
    private var adapter: CooperateContactAdapter? = null

    //协作文件guid
    private var shareGuid: String? = null

    //通讯录人员列表
    val model = ContactSearch.factory.getInstance()

    /**
     * 得到协助人员列表并且加载
     */
    private fun loadMembers() {
        val api = ShareApi(this)

        api.setTitleRaw("加载中")
        // Replaces the whole contact list and redraws it. Because this request runs alongside
        // loadCooperateInfo, either can finish first, and each refreshes the adapter on its own.
        api.successCallback = {
            adapter?.contacts = ContactListParser(it).recentContacts
            adapter?.notifyDataSetChanged()
        }

        api.listRecentContacts()
    }

    //选中的人员id
    private val pickedIds = LinkedHashSet<Int>()

    /**
     * Invites the picked contacts, as ContactActivity saves; with none picked the screen closes.
     */
    private fun addMember() {
        val fileId = model.fileId
        // Both checks must pass. A missing fileId also just closes the screen without sending a
        // request.
        if (pickedIds.size > 0 && fileId != null) {
            val api = ShareApi(this)
            api.setTitleRaw("保存中")
            api.successCallback = {
                showToast(this, "添加成功")
                finish()
            }
            api.failureCallback = { _, _ ->
                showToast(this, "添加失败")
            }
            // pickedIds is a LinkedHashSet, so a contact selected twice is sent once, in the order
            // it was first picked.
            api.inviteUsers(fileId, pickedIds.toTypedArray())
        } else {
            finish()
        }
    }

    /**
     * 获取所有的协助人员列表，用来过滤要显示的未协助的人员
     */
    fun loadCollaborators(guid: String) {
        val api = ShareApi(this)

        // excludedIds is replaced only when at least one collaborator comes back. An empty result
        // leaves the earlier value in place.
        api.successCallback = {
            val collaborators = ContactListParser(it).getContacts(model.contactMap ?: HashMap())

            if (collaborators.size > 0) {
                val contactsId = collaborators.map { collaborator -> collaborator.id }.toMutableList()
                model.excludedIds = contactsId
                adapter?.notifyDataSetChanged()
            }
        }

        api.createShare(guid)
    }

    /**
     * 获取当前协作文件信息
     */
    fun loadCooperateInfo() {
        val api = ShareApi(this)

        api.setTitleRaw("加载中")
        api.successCallback = {
            model.contactMap = ContactListParser(it).contactMap
            // Runs only after the contact map is stored, because collaborators are resolved
            // through contactMap. The category holds the share guid set in onCreate, and null
            // becomes an empty string.
            loadCollaborators(model.fileGuid ?: "")
        }

        api.listContacts()
    }

    /**
     * 触发选择朋友事件
     */
    override fun onContactSelected(id: Int, email: String?) {
        // The adapter passes the contact's id.
        pickedIds.add(id)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cooperate_add)

        val extra = intent.extras

        // extras is used without a null check, so the starting intent must carry extras holding
        // both keys.
        shareGuid = extra.getString(FileRepository.GUID_KEY)

        val fileId = extra.getString(FileRepository.FILE_ID_KEY)
        model.fileId = fileId
        model.fileGuid = shareGuid

        val toolbar = findViewById(R.id.cooperate_add_tool_bar) as Toolbar
        toolbar.title = "添加协作成员"

        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val inflater = layoutInflater

        adapter = CooperateContactAdapter(inflater)
        adapter?.listener = this

        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter

        // Both requests are asynchronous, so calling loadCooperateInfo first does not make its
        // results arrive first.
        loadCooperateInfo()
        loadMembers()
    }

    /**
     * 加载选项菜单
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_share_add_member, menu)

        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the model whose fields onCreate and the request callbacks filled.
        model.reset()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
            R.id.add_share_member_item -> addMember()
        }
        // Every item counts as handled, including ids matched by neither branch.
        return true
    }

    companion object {
        private val TAG = "cooperate.add.activity"
    }
}
