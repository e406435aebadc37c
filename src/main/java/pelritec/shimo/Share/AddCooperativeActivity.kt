/*
 * Lets the user choose people to add as collaborators on one file, then sends the invitations.
 * onCreate builds the toolbar and list, then calls loadData. loadData fetches recent contacts, and
 * team members only in a development environment. Each success callback stores its list, sets its
 * loaded flag and calls mergeContacts, which fills the adapter only once both flags are true.
 * Saving goes through checkContactLimit and then the invite calls, and the shared canFinish flag
 * decides whether dismissing the back-button dialog closes the screen.
 */
package pelritec.shimo.Share

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.ActionBar
import android.support.v7.widget.Toolbar
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import pelritec.shimo.Core.api.ShareApi
import pelritec.shimo.Core.api.TeamMembersApi
import pelritec.shimo.Core.hash.configureActionBar
import pelritec.shimo.Core.hash.isDevelopmentEnv
import pelritec.shimo.Core.hash.showToast
import pelritec.shimo.Core.model.AppConstants
import pelritec.shimo.Core.view.ConfirmDialog
import pelritec.shimo.Core.view.MessageDialog
import pelritec.shimo.Home.FileRepository
import pelritec.shimo.Share.adapter.ShareContactAdapter
import pelritec.shimo.model.TeamMember
import pelritec.shimo.shimowendang.AppSettings
import pelritec.shimo.shimowendang.BaseAppCompatActivity
import pelritec.shimo.shimowendang.R
import pelritec.shimo.widget.IOSSearchView
import org.json.JSONObject

class AddCooperativeActivity : BaseAppCompatActivity() {
    companion object{
        /**
         * Callers should launch the screen through this so that both extras exist; mFileId and
         * existingMemberIds read them back lazily by the same keys.
         */
        fun createIntent(context: Context, fileId: String, list: ArrayList<Int>): Intent{
            val addCooperativeIntent = Intent(context, AddCooperativeActivity::class.java)
            val bundle = Bundle()
            bundle.putString(FileRepository.FILE_ID_KEY, fileId)
            bundle.putIntegerArrayList(existContactIdKey, list)
            addCooperativeIntent.putExtras(bundle)
            return addCooperativeIntent
        }
        const val existContactIdKey = "intent_key_exist_contact_id"
        private const val searchActivityName = "share.search.activity"
    }

    /**
     * Both flags are reset by loadData; mergeContacts stays idle until both are true, so the two
     * responses can arrive in either order.
     */
    private var recentContactsLoaded = false
    private var teamMembersLoaded = false
    private val contactListView by lazy<ListView> { findViewById(R.id.shimo_contact_listView) as ListView }
    private val contactAdapter by lazy { ShareContactAdapter(layoutInflater)}
    private val mFileId by lazy { intent.getStringExtra(FileRepository.FILE_ID_KEY)}
    private val recentContacts = ArrayList<TeamMember>()
    private val teamMembers = ArrayList<TeamMember>()
    private val mergedContacts = ArrayList<TeamMember>()
    private val existingMemberIds by lazy { intent.getIntegerArrayListExtra(existContactIdKey)}
    private val mSearchView by lazy { findViewById(R.id.sv_search) as IOSSearchView }
    /**
     * Read by the back-button dialog's dismiss listener; it is false while a save is pending or
     * the limit dialog is showing, so dismissing does not close the screen.
     */
    private var canFinish = true

    /**
     * Clearing every list and flag first means a repeated load does not append to old data.
     */
    private fun loadData(){
        mergedContacts.clear()
        recentContacts.clear()
        teamMembers.clear()
        recentContactsLoaded = false
        teamMembersLoaded = false
        loadRecentContacts()
        if(isDevelopmentEnv(this)){
            loadTeamMembers()
        }else{
            // Marking team members as loaded here lets the merge depend only on the
            // recent-contacts response outside development.
            teamMembersLoaded = true
        }

    }

    private fun loadRecentContacts(){
        val api = ShareApi(this)
        api.setTitleRaw("加载中")
        api.successCallback = {
            response ->
            val members = TeamMember.parseSearchResults(response)
            recentContacts.addAll(members)
            recentContactsLoaded = true
            mergeContacts()
        }
        // On failure the flag stays false, so the contact list is never filled for this load.
        api.failureCallback = { _, _ ->
            showToast(this, "网络错误")
        }
        api.listRecentContacts()
    }

    private fun loadTeamMembers(){
        TeamMembersApi(this).apply {
            setTitleRaw("加载中")
            successCallback = {
                resp ->
                val members = TeamMember.parseMembers(resp)
                teamMembers.addAll(members)
                teamMembersLoaded = true
                mergeContacts()
            }
            failureCallback = { _, _ ->
                showToast(this@AddCooperativeActivity,"网络错误")
            }
            listMembers()
        }
    }

    // Once both lists are loaded, merge them without duplicates and drop contacts that already cooperate
    private fun mergeContacts(){
        if(teamMembersLoaded && recentContactsLoaded) {
            mergedContacts.addAll(recentContacts)
            // contains relies on TeamMember equality. For example, recent [A, B] and team [B, C]
            // give [A, B, C].
            for (i in 0..(teamMembers.size - 1)) {
                if (!mergedContacts.contains(teamMembers[i])) {
                    mergedContacts.add(teamMembers[i])
                }
            }
            // Continuing the example, if C's id was passed in the intent, the list shown is [A,
            // B].
            mergedContacts.removeAll { member -> existingMemberIds.contains(member.id) }
            contactAdapter.setContacts(mergedContacts)
        }
    }

    private fun saveContacts(){
        // checkContactLimit returns true when the free-edition cap is exceeded; in that case
        // nothing is sent.
        if(!checkContactLimit()){
            val selectedContacts = contactAdapter.getSelectedContacts()
            val api = ShareApi(this)
            api.setTitleRaw("保存中")
            api.successCallback = { resp ->
                val isSuccess = try{
                    JSONObject(resp).getJSONObject("data").getBoolean("success")
                }catch (e: Exception){
                    false
                }
                if(isSuccess){
                    showToast(this, "添加成功")
                    finish()
                }else{
                    MessageDialog(this, getString(R.string.add_cooperative_fail_msg), true).show()
                }
            }
            api.failureCallback = { _, _ ->
                showToast(this, "添加失败")
            }
            // A single active member (the e-mail invite row) is invited by its address; otherwise
            // members are invited together by id.
            if(selectedContacts.size==1 && selectedContacts[0].active){
                api.inviteUser(mFileId, selectedContacts[0].email)
            }else
            if(selectedContacts.size > 0)
                api.inviteUsers(mFileId, selectedContacts.map { member -> member.id }.toTypedArray())
            else
                finish()
        }
    }

    @Override
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_cooperative)
        val searchToolbar = findViewById(R.id.search_tool_bar) as Toolbar
        setSupportActionBar(searchToolbar)
        configureActionBar(this)
        // 设置操作栏标题
        val rightButtonBarLayout = layoutInflater.inflate(R.layout.layout_right_button_bar, null)

        val barParams = ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT
        )

        val titleTextView = rightButtonBarLayout.findViewById<TextView>(R.id.activity_title_text_view)
        titleTextView.text = "添加协作成员"
        rightButtonBarLayout.findViewById<View>(R.id.back_button).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // With a selection, leaving asks whether to save first; without one it closes
                // directly.
                // A confirmed save keeps the screen until its result closes it.
                if(contactAdapter.selectedCount!= 0){
                    // canFinish is set after saveContacts, overriding whatever checkContactLimit
                    // left, so confirming never lets the dismiss close the screen; only a
                    // successful save does.
                    val saveConfirmDialog = ConfirmDialog(this@AddCooperativeActivity, "保存当前选中的协作者",{saveContacts(); canFinish = false})
                    // Cancelling leaves canFinish true, so the screen closes; the flag is then
                    // reset for the next dialog.
                    saveConfirmDialog.setOnDismissListener {
                        dialogInterface ->
                        if(canFinish)
                            finish()
                        canFinish = true
                    }
                    saveConfirmDialog.show()
                }else{
                    finish()
                }
            }
        })

        val saveButton = rightButtonBarLayout.findViewById<Button>(R.id.tool_right_button)
        saveButton.text = "保存"

        saveButton.setOnClickListener {
            saveContacts()
        }

        supportActionBar?.setCustomView(rightButtonBarLayout, barParams)
        // Each tap toggles selection in the adapter, and the save paths read that selection.
        contactListView.onItemClickListener = ContactItemClickListener()
        contactListView.adapter = contactAdapter
        // Every edit re-filters the adapter with the full current text.
        mSearchView.addTextChangedListener(object: TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                contactAdapter.search(s.toString())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
        loadData()
    }

    @Override
    override fun onStart(){
        super.onStart()
    }

    /**
     * The cap counts existing collaborators plus the new selection. For example, 3 existing plus 3
     * selected is 6, which is over 5 and is blocked for the free edition. An empty selection is
     * never blocked.
     */
    private fun checkContactLimit(): Boolean {
        if(AppSettings.getUserType() == AppConstants.editionLabelFree
                && existingMemberIds.size + contactAdapter.getSelectedContacts().size > 5
                 && contactAdapter.getSelectedContacts().size != 0){
            MessageDialog(this, "最多添加5个协作者，升级Acme高级版无此限制", true).show()
            // Keeps the screen open under the limit message.
            canFinish = false
            return true
        }
        canFinish = true
        return false
    }

    /**
     * Toggles the tapped row, then redraws the list so the change shows.
     */
    inner class ContactItemClickListener: AdapterView.OnItemClickListener{
        override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            contactAdapter.toggleSelection(position)
            contactAdapter.notifyDataSetChanged()
        }

    }
}
