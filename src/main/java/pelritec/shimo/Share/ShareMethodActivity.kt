/*
 * Lets the user pick how to share the document named by a guid. The list first shows method rows
 * (open contacts, invite by link), and the search field swaps in contactAdapter. Focusing the
 * search shows recent contacts, which are fetched once through ShareApi and then kept in the
 * adapter. Typing filters the shared ContactSearch, and a valid email with no match turns on
 * invite-by-address. Contact rows call back into onContactAction, which invites by id or by
 * address using the shared file id. onCreate reads the guid from the extras that createIntent
 * sets.
 */
package pelritec.shimo.Share

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.SearchView
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import pelritec.shimo.Core.api.ShareApi
import pelritec.shimo.Core.hash.EmailValidator
import pelritec.shimo.Core.hash.Logger
import pelritec.shimo.Core.hash.showToast
import pelritec.shimo.Core.model.ContactSearch
import pelritec.shimo.Core.share.WeChatShare
import pelritec.shimo.Home.FileRepository
import pelritec.shimo.Share.adapter.OnContactClickListener
import pelritec.shimo.Share.adapter.RecentContactAdapter
import pelritec.shimo.Share.adapter.ShareMethodAdapter
import pelritec.shimo.model.ContactListParser
import pelritec.shimo.shimowendang.AppSettings
import pelritec.shimo.shimowendang.BaseAppCompatActivity
import pelritec.shimo.shimowendang.R
import org.json.JSONObject

class ShareMethodActivity : BaseAppCompatActivity(), OnContactClickListener {


    private var listView: ListView? = null

    private val methodAdapter by lazy {
        ShareMethodAdapter(layoutInflater)
    }

    private val contactAdapter by lazy {
        RecentContactAdapter(layoutInflater, this)
    }

    /**
     * Shared singleton: this screen reads its fileId, searches its contacts and adds invited ids
     * to its excludedIds.
     */
    private val currentFile: ContactSearch = ContactSearch.getInstance()


    /**
     * Set in onCreate and used only to request the invite link.
     */
    private var guid:String = ""


    companion object {


        /**
         * Stores the guid under FileRepository.GUID_KEY, the same key onCreate reads back.
         */
        fun createIntent(context: Context, guid: String): Intent {
            val intent = Intent(context, ShareMethodActivity::class.java)
            val bundle = Bundle()
            bundle.putString(FileRepository.GUID_KEY, guid)
            intent.putExtras(bundle)
            return intent
        }


    }


    private fun openContacts() {
        startActivity(ContactActivity.createIntent(this))
    }

    /**
     * recentMode is set before anything else so the adapter shows recent contacts. Once
     * recentContacts is loaded, it is reused with no request. Otherwise the adapter is attached
     * only after the response is parsed. After a failed load recentContacts stays null, so the
     * next focus tries again.
     */
    private fun refreshContacts() {


        contactAdapter.recentMode = true

        if (contactAdapter.recentContacts != null) {
            listView?.adapter = contactAdapter
            contactAdapter.notifyDataSetChanged()
        }else {
            ShareApi(this).also {
                it.setTitleRaw("加载中")
                it.successCallback = { text ->
                    listView?.adapter = contactAdapter
                    contactAdapter.recentContacts = ContactListParser(text).recentContacts
                    contactAdapter.notifyDataSetChanged()
                }
                it.listRecentContacts()
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_share_method)

        // Reads back the guid that createIntent put in the extras.
        guid = intent.extras.getString(FileRepository.GUID_KEY)



        val toolbar = findViewById(R.id.share_method_tool_bar) as Toolbar
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)




        listView = findViewById(R.id.add_contact_listView) as ListView
        // The list starts on the add-method rows; searching swaps in contactAdapter.
        listView!!.adapter = methodAdapter
        listView!!.onItemClickListener = ItemClickListener()




    }


    /**
     * Asks for an invite link for guid. On success it reads data.link from the JSON reply and
     * sends it to a WeChat chat, with a title and description built from the current user's name.
     * On failure it shows a toast.
     */
    private fun showInviteDialog() {
        ShareApi(this).also {

            it.successCallback = { result ->
                val share =  WeChatShare.getInstance()

                val url = JSONObject(result).optJSONObject("data").optString("link",null)
                Logger.error("share invite to acme link",url)

                share.shareLinkToWeChat(
                    WeChatShare.SCENE_SESSION,
                    url,
                    AppSettings.getUserName() + " 邀请你加入Acme",
                    AppSettings.getUserName() + " 邀请你加入文档，点击成为文档协作者")
            }
            it.failureCallback = { text, code ->
                showToast(this,"邀请失败")
            }

            it.getInviteLink(guid)
        }
    }


    inner class ItemClickListener: AdapterView.OnItemClickListener {
        override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            // Contact rows have their own actions: rows act as methods only while the list shows them.
            if (listView?.adapter !== methodAdapter) return
            // Position 0 opens the contact picker and 1 sends the invite link; other positions do
            // nothing.
            when(position) {
                0 -> openContacts()
                1 -> showInviteDialog()
            }
        }

    }
    /**
     * A contactId of -1 means invite the address in target, which is the typed email. Any other id
     * invites that one contact.
     */
    override fun onContactAction(contactId: Int, target: String?) {
        val fileId = currentFile.fileId

        // Invites need the file id from currentFile.fileId; without it the action is only logged.
        if (fileId != null) {

            ShareApi(this).also {

                // The invited id is added to excludedIds, if that set exists, and then the list is
                // redrawn.
                it.successCallback = {
                    currentFile.excludedIds?.add(contactId)
                    contactAdapter.notifyDataSetChanged()
                    showToast(this,"添加成功")
                }

                it.failureCallback = { _, _ ->
                    showToast(this,"添加失败")
                }

                if (contactId == -1) {
                    it.inviteUser(fileId, target)
                }else {
                    it.inviteUsers(fileId, arrayOf(contactId))
                }


            }
        } else {

            Logger.error("invited","but current file id == null")

        }


    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_share_contact, menu)
        val searchItem = menu.findItem(R.id.share_menu_search_item)

        val searchView = searchItem.actionView as SearchView
        searchView.queryHint = "输入邮箱或昵称来搜索"

        // Gaining focus shows recent contacts. Losing focus brings back the method rows, which
        // turns ItemClickListener back on.
        searchView.setOnQueryTextFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                refreshContacts()
            } else {
                listView?.adapter = methodAdapter
                methodAdapter.notifyDataSetChanged()
            }
        }

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                // Returning false leaves submission to SearchView's default handling.
                return false
            }

            override fun onQueryTextChange(query: String?): Boolean {
                if (query == null) {
                    return true
                }
                if (query.isNotEmpty()) {
                    val result = currentFile.searchContacts(query)
                    if (result != null) {
                        if (result.size == 0 && EmailValidator.isValidEmailAddress(query)) {
                            contactAdapter.inviteEnabled = true
                            contactAdapter.searchKeyword = query
                        } else {
                            contactAdapter.inviteEnabled = false
                            contactAdapter.searchKeyword = null
                        }
                        // Clearing first means the list holds only this query's matches.
                        // recentMode false switches the adapter from recent contacts to search
                        // results.
                        contactAdapter.searchContacts.clear()
                        contactAdapter.recentMode = false
                        contactAdapter.searchContacts.addAll(result)

                        contactAdapter.notifyDataSetChanged()
                    }

                } else {
                    refreshContacts()
                }
                return true
            }

        })



        return true
    }


    /**
     * The home arrow closes the screen. Every item is reported as handled.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            android.R.id.home -> finish()
        }

        return true
    }

}
