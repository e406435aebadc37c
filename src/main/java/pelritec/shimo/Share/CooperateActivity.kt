/*
 * Shows the collaborators of one file in a ViewPager of one or two CooperateFragment pages, kept
 * in step with a segmented radio group. createIntent packs a guid and fileId, and onCreate reads
 * them back, copies them into the shared ContactSearch instance and builds the pages from the
 * user's edition. Each onStart asks ShareApi for the collaborator list; the success callback
 * parses it into cooperateData, then updates the tab counts and the fragments. The add-member menu
 * item passes the loaded member ids to AddCooperativeActivity, and onDestroy resets the shared
 * ContactSearch state.
 */
package pelritec.shimo.Share

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.support.v7.app.ActionBar
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import pelritec.shimo.Core.api.ShareApi
import pelritec.shimo.Core.hash.setHeight
import pelritec.shimo.Core.hash.Logger
import pelritec.shimo.Core.hash.isDevelopmentEnv
import pelritec.shimo.Core.hash.showToast
import pelritec.shimo.Core.model.AppConstants
import pelritec.shimo.Core.model.ContactSearch
import pelritec.shimo.Home.FileRepository
import pelritec.shimo.model.MemberInfoHolder
import pelritec.shimo.shimowendang.AppSettings
import pelritec.shimo.shimowendang.R
import com.growingio.android.sdk.agent.VdsAgent
import com.growingio.android.sdk.instrumentation.Instrumented
import info.hoang8f.android.segmented.SegmentedGroup

class CooperateActivity : AppCompatActivity(), ViewPager.OnPageChangeListener, RadioGroup.OnCheckedChangeListener {
    /* *
     * 首先添加协作者需要的参数
     * guid和fileId
     * 然后获取协作者列表，如果是企业文件，列表分两类，业务和外部协作者
     * 其他是一类
     */
    companion object {
        /**
         * Used as the Logger tag in onPageSelected and returned by getTag.
         */
        private val tag = "cooperate.activity"
        fun getTag():String{
            return tag
        }
        /**
         * Both values go into a Bundle under the FileRepository keys, which onCreate reads back;
         * an empty value for either makes the screen close at once.
         */
        fun createIntent(context:Context,guid:String,fileId:String):Intent{
            val intent = Intent(context,CooperateActivity::class.java)
            val bundle = Bundle()
            bundle.putString(FileRepository.GUID_KEY,guid)
            bundle.putString(FileRepository.FILE_ID_KEY,fileId)
            intent.putExtras(bundle)
            return intent
        }
    }
    /**
     * These lookups resolve on first access, so they only work after setContentView in onCreate.
     */
    private val viewPager: ViewPager by lazy { findViewById(R.id.cooperate_activity_viewPager) as ViewPager }
    private val segmentedGroup:SegmentedGroup by lazy { findViewById(R.id.cooperate_activity_segmented) as SegmentedGroup }
    private val businessButton:TextView by lazy { findViewById(R.id.cooperate_business_button) as TextView }
    private val externalButton:TextView by lazy { findViewById(R.id.cooperate_external_button) as TextView }
    /**
     * A shared instance: onCreate writes fileId and fileGuid into it and onDestroy resets it.
     */
    private val repository = ContactSearch.getInstance()
    /**
     * Both fragments are made when the activity is constructed; onCreate decides which of them go
     * into the pager.
     */
    private val businessFragment = CooperateFragment.newInstance(0)
    private val externalFragment = CooperateFragment.newInstance(1)
    var guid = ""
        private set
    private var fileId = ""
    /**
     * Created on the first onStart and then kept, so its callbacks are set only once.
     */
    private var collaboratorsApi: ShareApi? = null
    private var tabIndex: Int = 0
    /**
     * Filled by the success callback and read by startAddMember; until the first load finishes it
     * is null, and the add screen gets an empty id list.
     */
    private var cooperateData: MemberInfoHolder? = null //数据本身
    /**
     * Computed when the activity is constructed; it picks the parser mode and whether the business
     * tab is updated.
     */
    private val owner = isDevelopmentEnv(this)

    /**
     * Hides the default title and uses an inflated custom bar with a fixed title and two hidden
     * buttons; the navigation icon arrives as android.R.id.home, which finishes the activity.
     */
    private fun setupToolbar() {
        val toolbar = findViewById(R.id.cooperate_tool_bar) as Toolbar
        toolbar.setNavigationIcon(R.mipmap.action_white_cancel)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val view = layoutInflater.inflate(R.layout.layout_main_folder_bar, null)
        val params = ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT)
        view.findViewById<TextView>(R.id.activity_title_text_view).text = "协作成员"
        view.findViewById<ImageButton>(R.id.notification_button).visibility = View.GONE
        view.findViewById<ImageButton>(R.id.drawer_button).visibility = View.GONE
        supportActionBar?.setCustomView(view, params)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayShowCustomEnabled(true)
    }

    private fun startAddMember() {
        // Collects id from fileList members and then from folderList members, using -1 for
        // null entries. Null or empty lists add nothing. For example, two business members and one
        // null external member give [a, b, -1].
        val list = ArrayList<Int>()
        val fileInfoList = cooperateData?.fileList
        if (fileInfoList != null && fileInfoList.isNotEmpty()) {
            for (index in 0 until fileInfoList.size) {
                list.add(fileInfoList[index]?.id ?: -1)
            }
        }
        val folderInfoList = cooperateData?.folderList
        if (folderInfoList != null && folderInfoList.isNotEmpty()) {
            for (index in 0 until folderInfoList.size) {
                list.add(folderInfoList[index]?.id ?: -1)
            }
        }
        startActivity(AddCooperativeActivity.createIntent(this, fileId, list))
    }

    override fun onPageScrollStateChanged(state: Int) {
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }

    /**
     * Checking the RadioButton at the same index fires onCheckedChanged, which sets the pager to
     * the page it already shows.
     */
    override fun onPageSelected(position: Int) {
        (segmentedGroup.getChildAt(position) as RadioButton).isChecked = true
        Logger.info(tag,"onPageSelected:$position")
    }
    /**
     * For example, three members give "企业成员(3)".
     */
    fun setBusinessCount(count:Int){
        businessButton.text = "企业成员($count)"
    }
    fun setExternalCount(count:Int){
        externalButton.text = "外部协作者($count)"
    }

    /**
     * The business segment maps to page 0 and the external segment to page 1; any other id is
     * ignored.
     */
    @Instrumented
    override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
        VdsAgent.onCheckedChanged(this, group, checkedId)
        when (checkedId) {
            R.id.cooperate_business_button -> viewPager.currentItem = 0
            R.id.cooperate_external_button -> viewPager.currentItem = 1
            else -> {
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cooperate)
        guid = intent.getStringExtra(FileRepository.GUID_KEY)
        fileId = intent.getStringExtra(FileRepository.FILE_ID_KEY)
        repository.fileId = fileId
        repository.fileGuid = guid
        // The intent values are stored in ContactSearch before this check, and an empty guid or
        // fileId closes the screen before any views or pages are set up.
        if (guid.isEmpty() || fileId.isEmpty()) {
            showToast(this, "参数错误")
            finish()
            return
        }
        setupToolbar()
        val fragments = ArrayList<Fragment>()
        // Editions other than free and pro get both tabs, business at 0 and external at 1. Free
        // and pro get only the external page, and the segmented group's height is set to 0.
        if (AppSettings.getUserType() != AppConstants.editionLabelFree && AppSettings.getUserType() != AppConstants.editionLabelPro) {
            fragments.add(0, businessFragment)
            fragments.add(1, externalFragment)
        } else {
            segmentedGroup.setHeight(0)
            fragments.add(0, externalFragment)
        }
        val adapter = ShareFragmentAdapter(supportFragmentManager, fragments)
        viewPager.adapter = adapter
        viewPager.addOnPageChangeListener(this)
        segmentedGroup.setOnCheckedChangeListener(this)
        (segmentedGroup.getChildAt(tabIndex) as RadioButton).isChecked = true
        // The optional "tab" extra picks the starting page and defaults to 0.
        tabIndex = intent.getIntExtra("tab", 0)
        viewPager.currentItem = tabIndex
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_share_member, menu)
        return true
    }

    /**
     * Clears the shared contact selection so the next screen that uses ContactSearch does not see
     * this file's data.
     */
    override fun onDestroy() {
        super.onDestroy()
        //清除联系人选择数据
        repository.reset()
    }

    @Instrumented
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        VdsAgent.onOptionsItemSelected(this, item)
        when (item.itemId) {
            android.R.id.home -> {
                finish()
            }
            R.id.add_share_member_item -> {
                startAddMember()
            }
            else -> {
            }
        }
        return true
    }

    override fun onStart() {
        super.onStart()
        if (collaboratorsApi == null) {
            collaboratorsApi = ShareApi(this)
            collaboratorsApi?.setTitleRaw("加载中")
            // When owner is true, fileList fills the business tab; folderList always fills the
            // external tab, and a null list counts as 0.
            collaboratorsApi?.successCallback = { result ->
                cooperateData = MemberJsonParser.parseMemberList(!owner,result)
                //显示数据
                if(owner) {
                    val businessCount = cooperateData?.fileList?.size ?: 0
                    setBusinessCount(businessCount)
                    businessFragment.setMembers(cooperateData?.fileList)
                }
                val externalCount = cooperateData?.folderList?.size ?: 0
                setExternalCount(externalCount)
                externalFragment.setMembers(cooperateData?.folderList)
            }
            // Any failure message and code shows the same toast, and the earlier data stays in
            // place.
            collaboratorsApi?.failureCallback = { msg, code -> showToast(this,"网络错误") }
        }
        // This runs on every onStart, so the list reloads when the user returns, for example from
        // AddCooperativeActivity.
        collaboratorsApi?.listCollaborators(guid,AppSettings.getAccessToken())
    }
}
