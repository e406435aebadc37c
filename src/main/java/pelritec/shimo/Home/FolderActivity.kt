/*
 * Hosts both the home screen and any child folder listing. When folderId equals ROOT_ID it adds
 * the navigation drawer, unread badge, push-service binding, network receiver and section
 * fragments; any other id shows one folder opened through createIntent. Entries live in a Realm
 * instance owned by the activity, and results reach FolderAdapter through FileRepository callbacks
 * (onRefresh, onItemsLoaded, onOperationResult) and through FileChangeEvent objects in
 * onEventMainThread. Entry actions such as delete, rename, move, copy, favour, share and quit each
 * call a FileApi endpoint, then update Realm or the adapter list and notify the adapter. Drawer
 * section switches set fileSource first and defer loading to a one-shot DrawerCloseListener
 * callback that fires when the drawer has closed.
 */
package pelritec.shimo.Home

import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.support.design.widget.FloatingActionButton
import android.support.design.widget.NavigationView
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBar
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import pelritec.shimo.Business.BusinessFragment
import pelritec.shimo.Core.view.ConfirmDialog
import pelritec.shimo.Core.view.CreateCallback
import pelritec.shimo.Core.view.CreateMenuDialog
import pelritec.shimo.Core.view.FileActionListener
import pelritec.shimo.Core.view.FileMenuDialog
import pelritec.shimo.Core.view.InputDialog
import pelritec.shimo.Core.view.Hud
import pelritec.shimo.Core.view.MessageDialog
import pelritec.shimo.Core.view.UpdateDialogListener
import pelritec.shimo.Core.view.UpdateInfoDialog
import pelritec.shimo.Core.Service.NetworkChangeBroadCastReceive
import pelritec.shimo.Core.Service.SocketService
import pelritec.shimo.Core.Service.SMPushService
import pelritec.shimo.Core.aidl.IPushCallBack
import pelritec.shimo.Core.aidl.IPushService
import pelritec.shimo.Core.api.AccountApi
import pelritec.shimo.Core.api.ClientVersionApi
import pelritec.shimo.Core.api.FileApi
import pelritec.shimo.Core.api.NotificationApi
import pelritec.shimo.Core.api.TeamApi
import pelritec.shimo.Core.model.AppConstants
import pelritec.shimo.Core.socket.HttpManager
import pelritec.shimo.Core.event.ConnectStateEvent
import pelritec.shimo.Core.event.ConnectState
import pelritec.shimo.Core.event.CreateEvent
import pelritec.shimo.Core.event.DeleteEvent
import pelritec.shimo.Core.event.FileIdEvent
import pelritec.shimo.Core.event.OperationType
import pelritec.shimo.Core.event.PrepareRenameRequest
import pelritec.shimo.Core.event.FileChangeEvent
import pelritec.shimo.Core.hash.getDeviceUuid
import pelritec.shimo.Core.hash.loadUserLogo
import pelritec.shimo.Core.hash.Logger
import pelritec.shimo.Core.hash.getScreenWidthPx
import pelritec.shimo.Core.hash.getVersionCode
import pelritec.shimo.Core.hash.getVersionName
import pelritec.shimo.Core.hash.isServiceRunning
import pelritec.shimo.Core.hash.isWifiConnected
import pelritec.shimo.Core.hash.showToast
import pelritec.shimo.Document.DocumentActivity
import pelritec.shimo.Home.update.UpdateDownloadService
import pelritec.shimo.Home.update.UpdateInfo
import pelritec.shimo.Home.update.UpdateInfoParser
import pelritec.shimo.RecentMessage.MessageActivity
import pelritec.shimo.Setting.SettingFragment
import pelritec.shimo.Share.CooperateActivity
import pelritec.shimo.Userinfo.UserLoginActivity
import pelritec.shimo.model.FileEntry
import pelritec.shimo.recent.RecentFragment
import pelritec.shimo.shimowendang.AppSettings
import pelritec.shimo.shimowendang.BaseAppCompatActivity
import pelritec.shimo.shimowendang.BaseFragment
import pelritec.shimo.shimowendang.R
import com.growingio.android.sdk.agent.VdsAgent
import com.growingio.android.sdk.collection.GrowingIO
import io.realm.Realm
import io.realm.Sort
import org.json.JSONException
import org.json.JSONObject

class FolderActivity : BaseAppCompatActivity(), CreateCallback, FileActionListener, HomeListener, FolderItemListener, MenuListener {
     /**
      * Current section. It decides what onStart loads, how create, delete and update events touch
      * the list, and whether createFolder sends the team name.
      */
     private var fileSource = FileSource.PERSONAL
     /**
      * Guid of the folder shown, read from GUID_KEY in onCreate. It is passed to FileRepository
      * whenever the folder is requested again.
      */
     private var folderGuid = ""
     /**
      * Title shown in the child-folder bar; onCreate replaces it with NAME_KEY when extras are
      * present.
      */
     private var folderTitle = "纸页"
     /**
      * Registered with the push service once it is bound; it only logs what arrives.
      */
     private val folderObserver = LogPushCallback()
     /**
      * One Realm instance for the whole activity. onDestroy closes it, so no callback may touch it
      * after that.
      */
     private val realm = Realm.getDefaultInstance()
     /**
      * Kept so onDestroy can unregister what registerNetworkReceiver registered; it stays null on
      * child screens.
      */
     private var networkReceiver: NetworkChangeBroadCastReceive? = null
     /**
      * Set and cleared by FolderServiceConnection. onLogout calls stop() on it only while it is
      * bound.
      */
     private var socketService: IPushService? = null
     private var drawerButton: ImageButton? = null
     private var notificationButton: ImageButton? = null
     private var titleView: TextView? = null
     private val serviceConnection: FolderServiceConnection = FolderServiceConnection()
     /**
      * Fragment last shown by switchFragment. The FAVOUR and PERSONAL branches remove it so that
      * the main list is visible again.
      */
     private var currentFragment: BaseFragment? = null
     /**
      * Document opened from the list. refreshFileName reads it and clears it after a RESULT_OK
      * return.
      */
     private var pendingDocument: OpenedFile? = null
     private var fab: FloatingActionButton? = null
     /**
      * True when this folder was opened as shared. It blocks quitting a share, and it is forwarded
      * to child folders and documents.
      */
     private var isShared: Boolean = false
     /**
      * checkUpdate overwrites it from minVersion before the update dialog is built.
      */
     private var updateForced = true
     /**
      * One fragment per section, reused across switches. A cached entry of the wrong class is
      * replaced.
      */
     private val fragmentCache = HashMap<FileSource, BaseFragment>()

     val teamOperation by lazy {
        TeamOperation(realm)
    }

     /**
      * Created on first use with this activity as its listener, so the repository's results come
      * back to this activity's callbacks.
      */
     val folderOperator by lazy {
        FileRepository(realm).apply {
            listener = this@FolderActivity
        }
    }

    val mAppBarLayout by lazy {
        findViewById(R.id.home_bar_layout)
    }

    /**
     * Reads folderId when first used. It must not be touched before onCreate has copied folderId
     * from the extras.
     */
    val folderAdapter by lazy {
        FolderAdapter(layoutInflater, folderId, realm)
    }

    private val layoutManager by lazy {
        LinearLayoutManager(this)
    }

    val folderRecycleView by lazy {
        findViewById(R.id.home_recycler_view) as RecyclerView
    }

    /**
     * Calling the CreateDrawerListener object returns a new DrawerCloseListener. The section
     * openers store one-shot callbacks on it.
     */
    private val drawerListener by lazy {
        CreateDrawerListener()
    }

    /**
     * The drawer listener is attached the first time the layout is looked up.
     */
    private val drawerLayout: DrawerLayout by lazy {
        (findViewById(R.id.drawer_layout) as DrawerLayout).apply {
            setDrawerListener(drawerListener)
        }
    }

    private val navigationView by lazy {
        findViewById(R.id.home_nav_view) as NavigationView
    }

    private val notificationCountTextView by lazy {
        findViewById(R.id.unread_notification_count_text_view) as TextView
    }

    private val emptyLayout by lazy {
        findViewById(R.id.empty_folder_layout)
    }

    private val emptyTitle by lazy {
        emptyLayout.findViewById<TextView>(R.id.empty_title)
    }

    /**
     * refreshMenu runs once, when the adapter is first created. Later refreshes are explicit calls
     * after login or user info changes.
     */
    private val menuAdapter: MenuAdapter by lazy {
        MenuAdapter(layoutInflater, this).apply {
            refreshMenu()
        }
    }

    private val mFragmentContainer by lazy {
        findViewById(R.id.fl_fragment_container)
    }

    private val mMainContainer by lazy {
        findViewById(R.id.fl_main_container)
    }

    private val mUpdateBtn by lazy {
        findViewById(R.id.tv_update) as TextView
    }

    private val mUserType by lazy {
        findViewById(R.id.user_type) as TextView
    }

    /**
     * Each of these three dialogs is built on first use and reused. The show helpers below skip
     * show() while it is already visible.
     */
    val mAddMemberDialog: MessageDialog? by lazy {
        MessageDialog(this@FolderActivity, getString(R.string.add_member_msg), true)
    }

    val mExpiresDialog: MessageDialog? by lazy {
        MessageDialog(this@FolderActivity, getString(R.string.expires_msg), false)
    }

    val mUpdateDialog: MessageDialog? by lazy {
        MessageDialog(this@FolderActivity, getString(R.string.update_msg), true)
    }

    private val mCreateLoadingDialog by lazy {
        Hud(this)
    }

    /**
     * Read lazily, on the first access, from whatever elevation the app bar has at that moment;
     * the value is 0 before Lollipop.
     */
    private val mElevation by lazy {
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
            mAppBarLayout.elevation
        else 0f
    }

    /**
     * Counts consecutive fetchUserInfo failures. It is reset on success and after the third retry.
     */
    private var loginRetryCount = 0
    /**
     * Counts re-requests made from onOperationResult on the root screen. onRefresh resets it after
     * a successful reload.
     */
    private var authRetryCount = 0
    /**
     * 0 means the root screen with drawer, notifications and socket service. Any other id is a
     * child folder opened through createIntent.
     */
    private var folderId = FileRepository.ROOT_ID
    /**
     * Set when a new document is requested, so that refreshAdapter opens it once it appears;
     * refreshAdapter clears it after opening.
     */
    private var openWhenCreated = false

    /**
     * RECENT, SETTING and BUSINESS show their cached fragment in the fragment container and hide
     * the main list. FAVOUR and PERSONAL only remove the current fragment and leave the container
     * visibility to their callers. TEAM and any other value change nothing.
     */
    private fun switchFragment() {
        when (fileSource) {
            FileSource.RECENT -> {
                mFragmentContainer.visibility = View.VISIBLE
                mMainContainer.visibility = View.GONE
                var fragment = fragmentCache[FileSource.RECENT]
                // The class check replaces a cache slot that holds a fragment of another type.
                if (fragment == null || fragment !is RecentFragment) {
                    fragment = RecentFragment.newInstance(Bundle())
                    fragmentCache[fileSource] = fragment
                }
                currentFragment = fragment
                supportFragmentManager.beginTransaction().replace(R.id.fl_fragment_container, fragment).commit()
            }
            FileSource.SETTING -> {
                mFragmentContainer.visibility = View.VISIBLE
                mMainContainer.visibility = View.GONE
                var fragment = fragmentCache[FileSource.SETTING]
                if (fragment == null || fragment !is SettingFragment) {
                    fragment = SettingFragment.newInstance(Bundle())
                    fragmentCache[fileSource] = fragment
                }
                currentFragment = fragment
                supportFragmentManager.beginTransaction().replace(R.id.fl_fragment_container, fragment).commit()
            }
            FileSource.BUSINESS -> {
                mFragmentContainer.visibility = View.VISIBLE
                mMainContainer.visibility = View.GONE
                var fragment = fragmentCache[FileSource.BUSINESS]
                if (fragment == null || fragment !is BusinessFragment) {
                    fragment = BusinessFragment()
                    fragmentCache[fileSource] = fragment
                }
                currentFragment = fragment
                supportFragmentManager.beginTransaction().replace(R.id.fl_fragment_container, fragment).commit()
            }
            FileSource.FAVOUR -> {
                // currentFragment keeps its value after removal, so a later switch to FAVOUR or
                // PERSONAL issues another remove for the same fragment.
                currentFragment?.apply {
                    supportFragmentManager.beginTransaction().remove(this).commit()
                }
            }
            FileSource.PERSONAL -> {
                currentFragment?.apply {
                    supportFragmentManager.beginTransaction().remove(this).commit()
                }
            }
            else -> {
            }
        }
    }

    private fun closeDrawer() {
        // Closing fires DrawerCloseListener.onDrawerClosed, which runs the pending section
        // callback set by the openers.
        drawerLayout.closeDrawer(GravityCompat.START)
        menuAdapter.notifyDataSetChanged()
    }

    private fun setElevationOn(on: Boolean) {
        // Does nothing below Lollipop, where views have no elevation property.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            if (on) {
                mAppBarLayout.elevation = mElevation
            } else {
                mAppBarLayout.elevation = 0f
            }
        }
    }

    private fun setFabHidden(hidden: Boolean) {
        fab?.visibility = if (hidden) View.INVISIBLE else View.VISIBLE
    }

    /**
     * The button and the count badge always get the same visibility.
     */
    private fun setNotificationHidden(hidden: Boolean) {
        notificationButton?.visibility = if (hidden) View.INVISIBLE else  View.VISIBLE
        notificationCountTextView.visibility = if (!hidden) View.VISIBLE else View.INVISIBLE
    }

    private fun setTitleText(title: String?) {
        titleView?.text = title
    }

    /**
     * The fab lookup always runs. With needsFab false the fab is set to GONE. Otherwise a click
     * shows the expiry dialog for ENTERPRISE_EXPIRED accounts, or opens CreateMenuDialog with this
     * activity as its callback.
     */
    private fun initFab(needsFab: Boolean) {
        fab = findViewById(R.id.fab) as FloatingActionButton
        if (needsFab) {
            fab?.setOnClickListener {
                if (AppSettings.getUserType().equals(AppConstants.ENTERPRISE_EXPIRED)) {
                    showExpiresDialog()
                } else {
                    CreateMenuDialog(this, this).display()
                }
            }
        } else {
            fab?.visibility = View.GONE
        }
    }

    fun showExpiresDialog() {
        // Shows the notice only when it is not already showing; the update and add-member helpers
        // follow the same pattern.
        if (mExpiresDialog?.isShowing != true) {
            mExpiresDialog?.show()
        }
    }

    fun showUpdateDialog() {
        if (mUpdateDialog?.isShowing != true) {
            mUpdateDialog?.show()
        }
    }

    private fun showAddMemberDialog() {
        if (mAddMemberDialog?.isShowing != true) {
            mAddMemberDialog?.show()
        }
    }

    private fun initDrawerMenu() {
        // Called only on the root screen, whose layout contains the navigation view and the update
        // button.
        val menuRecyclerView = navigationView.findViewById<RecyclerView>(R.id.home_menu_recyclerView)
        val llm = LinearLayoutManager(this)
        llm.setOrientation(LinearLayoutManager.VERTICAL)
        menuRecyclerView.layoutManager = llm
        menuRecyclerView.adapter = menuAdapter

        mUpdateBtn.setOnClickListener {
            showUpdateDialog()
        }
        menuAdapter.notifyDataSetChanged()
    }

    private fun openMessageCenter() {
        startActivity(Intent(this, MessageActivity::class.java))
    }

    private fun refreshFileName() {
        // After a document returns with RESULT_OK, fetches its info again and writes the name from
        // the first data element into the matching list entry. pendingDocument is cleared before
        // the request, so a second return without a new open does nothing.
        val guid = pendingDocument?.guid
        pendingDocument = null
        if (guid == null) {
            return
        }
        val fileApi = FileApi(this)
        fileApi.successCallback = { json ->
            try {
                val jsonObject = JSONObject(json)
                val data = jsonObject.getJSONArray("data")
                // Only the first element of data is read. An empty array throws JSONException,
                // which is caught and logged.
                val item = data.getJSONObject(0)
                val name = item.getString("name")
                // Entries are matched by comparing icon with the guid. A null list or no match
                // (-1) skips the update.
                val index = folderAdapter.items?.indexOfFirst { it.icon == guid }
                if (index != null && index != -1) {
                    val entry = folderAdapter.items?.get(index)
                    // The write is wrapped in a transaction because list entries can be
                    // Realm-managed objects.
                    realm.beginTransaction()
                    entry?.ownerName = name
                    realm.commitTransaction()
                    folderAdapter.notifyItemChanged(index)
                }
            } catch (ex: JSONException) {
                Logger.error("requestFileInfo json error", ex.message.toString())
            }
        }
        fileApi.getInfos(guid)
    }

    private fun initToolbar() {
        val toolbar = findViewById(R.id.home_tool_bar) as Toolbar
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(false)
        supportActionBar?.setDisplayShowHomeEnabled(false)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayUseLogoEnabled(false)
        supportActionBar?.setHomeButtonEnabled(false)
        supportActionBar?.setDisplayShowCustomEnabled(true)

        // Root screens get a custom bar with the title, notification button and drawer button.
        // Child folders get a bar showing folderTitle and a back button that finishes the
        // activity.
        if (folderId == FileRepository.ROOT_ID) {
            val view = layoutInflater.inflate(R.layout.layout_main_folder_bar, null)
            val param = ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT)
            titleView = view.findViewById<TextView>(R.id.activity_title_text_view)
            setTitleText("个人桌面")
            notificationButton = view.findViewById<ImageButton>(R.id.notification_button)
            notificationButton?.setOnClickListener {
                // In BUSINESS the same button opens the add-member dialog instead of the message
                // center; openBusiness also swaps its icon.
                when (fileSource) {
                    FileSource.BUSINESS -> {
                        showAddMemberDialog()
                    }
                    else -> {
                        openMessageCenter()
                    }
                }
            }

            drawerButton = view.findViewById<ImageButton>(R.id.drawer_button)
            drawerButton?.setOnClickListener {
                drawerLayout.openDrawer(GravityCompat.START)
            }
            supportActionBar?.setCustomView(view, param)
        } else {
            val view = layoutInflater.inflate(R.layout.layout_title_bar, null)
            val param = ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT)
            val textView = view.findViewById<TextView>(R.id.activity_title_text_view)
            textView.text = folderTitle
            view.findViewById<View>(R.id.back_button).setOnClickListener { finish() }
            supportActionBar?.setCustomView(view, param)
        }
    }

    private fun setupRecycler() {
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        folderRecycleView.layoutManager = layoutManager
        folderRecycleView.itemAnimator = DefaultItemAnimator()
        folderRecycleView.adapter = folderAdapter
        // Taps and long presses on rows come back to onItemClick and onItemLongClick on this
        // activity.
        folderAdapter.listener = this
        registerForContextMenu(folderRecycleView)
    }

    private fun checkUpdate() {
        // Asks the version endpoint and parses the reply with UpdateInfoParser. When
        // isUpdateRequired holds, it shows UpdateInfoDialog, whose listener either ignores the
        // offered version or starts the download.
        val clientVersionApi = ClientVersionApi(this)
        clientVersionApi.successCallback = { json ->
            val updateInfo = UpdateInfoParser.parse(json)
            if (isUpdateRequired(updateInfo)) {
                // Empty or missing minVersion gives true. Example: minVersion "3.0" with app
                // version "2.5" compares 3 <= 2, which is false; minVersion "2.0" gives true.
                updateForced = isVersionNotNewer(updateInfo?.minVersion ?: "")
                val context: Context = this
                val updateDialogListener = object: UpdateDialogListener {
                    override fun onCancel(dialog: AlertDialog, cancelable: Boolean) {
                        // The version is stored as ignored, and the dialog dismissed, only when cancelable
                        // is true. From then on isUpdateRequired skips versions up to that code.
                        if (cancelable) {
                            AppSettings.setIgnoredVersionCode(updateInfo!!.code)
                            dialog.dismiss()
                        }
                    }

                    override fun onConfirm(dialog: AlertDialog, cancelable: Boolean) {
                        // If a download is already running, only a toast is shown and the dialog
                        // stays open.
                        if (UpdateDownloadService.isRunning()) {
                            val serviceName = UpdateDownloadService::class.java.simpleName
                            if (isServiceRunning(this@FolderActivity, serviceName)) {
                                showToast(this@FolderActivity, "正在下载")
                                return
                            }
                        }

                        // Cancelable dialogs close here. For the other case startUpdateService
                        // finishes the activity, because it receives cancelable as its dismiss
                        // flag.
                        if (cancelable) {
                            dialog.dismiss()
                        }
                        // Off Wi-Fi the user must confirm first; the download then starts the same
                        // way.
                        if (isWifiConnected(this@FolderActivity)) {
                            startUpdateService(cancelable, updateInfo!!)
                        } else {
                            val msg = getString(R.string.update_network_msg)
                            ConfirmDialog(context, msg, {
                                startUpdateService(cancelable, updateInfo!!)
                            }, false).show()
                        }
                    }
                }
                val dialog = UpdateInfoDialog(context, updateInfo!!, updateForced, updateDialogListener)
                dialog.show()
                val window = dialog.window
                val params = window.attributes
                // The width is set to 80% of the screen. Example: a 1080 px wide screen gives 864
                // px.
                params.width = (getScreenWidthPx(this) * 0.8).toInt()
                params.height = WindowManager.LayoutParams.WRAP_CONTENT
                window.attributes = params
            }
        }
        clientVersionApi.getClientVersion("wandoujia")
    }

    private fun fetchUserInfo() {
        // Loads the account, then stores the team, avatar and membership type, updates the drawer
        // and analytics, and reloads teams and the menu. A failure retries at once up to three
        // times; the fourth consecutive failure shows a toast and resets the counter.
        val accountApi = AccountApi(this)
        accountApi.successCallback = { json ->
            loginRetryCount = 0
            val dataJson = JSONObject(json)
            val url = dataJson.getString("avatar")

            val id = dataJson.getInt("id").toString()
            val email = dataJson.getString("email")
            val name = dataJson.getString("name")
            var teamId: String
            try {
                // A missing team object, or a non-integer id, throws. The catch then sets teamId
                // to "-1" for analytics and clears UserSession.teamGuid.
                val team = dataJson.getJSONObject("team")
                teamId = team.getInt("id").toString()
                UserSession.teamGuid = teamId
                // When the team has no name, the id text is used instead.
                TeamOperation.teamName = team.optString("name", teamId)
            } catch (ex: Exception) {
                ex.printStackTrace()
                teamId = "-1"
                UserSession.teamGuid = ""
            }

            AppSettings.setAvatar(url)
            refreshDrawerInfo(url)
            val userType = dataJson.getJSONObject("membership").getString("accountType")
            when (userType) {
                "enterprise_dingding" -> {
                    // Both enterprise_dingding and enterprise_standard map to the enterprise
                    // label. An accountType not listed here leaves the stored user type and the
                    // button text unchanged.
                    AppSettings.setUserType(AppConstants.editionLabelEnterprise)
                    mUpdateBtn.setText("续费")
                }
                "personal_premium" -> {
                    AppSettings.setUserType(AppConstants.editionLabelPro)
                    mUpdateBtn.setText("续费")
                }
                "enterprise_expired" -> {
                    AppSettings.setUserType(AppConstants.ENTERPRISE_EXPIRED)
                    mUpdateBtn.setText("购买")
                }
                "enterprise_standard" -> {
                    AppSettings.setUserType(AppConstants.editionLabelEnterprise)
                    mUpdateBtn.setText("续费")
                }
                "personal_free" -> {
                    AppSettings.setUserType(AppConstants.editionLabelFree)
                    mUpdateBtn.setText("升级")
                }
            }
            GrowingIO.getInstance().apply {
                // 设定全局变量key1到5
                setCS1("user_id", id)
                setCS2("email", email)
                setCS3("name", name)
                setCS4("membership", userType)
                setCS5("team_id", teamId)
            }
            mUserType.text = AppSettings.getUserType()
            teamOperation.loadTeams()
            menuAdapter.refreshMenu()
            menuAdapter.notifyDataSetChanged()
        }
        accountApi.failureCallback = { _, _ ->
            if (loginRetryCount < 3) {
                loginRetryCount++
                fetchUserInfo()
            } else {
                showToast(this, "获取用户信息失败")
                loginRetryCount = 0
            }
        }
        accountApi.getUserInfo()
    }

    private fun registerNetworkReceiver() {
        // The device id is set on HttpManager before the connectivity receiver is registered. The
        // receiver is kept for onDestroy.
        HttpManager.deviceId = getDeviceUuid(this)
        val filter = IntentFilter()
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE")
        val receiver = NetworkChangeBroadCastReceive()
        registerReceiver(receiver, filter)
        networkReceiver = receiver
    }

    private fun isLoggedIn(): Boolean {
        return AppSettings.isLoggedIn()
    }

    private fun updateUnreadMessageCount() {
        val notificationApi = NotificationApi(this)
        notificationApi.successCallback = { json ->
            try {
                val dataJson = JSONObject(json)
                val errCode = dataJson.getInt("code")
                // A non-zero code leaves the badge text unchanged.
                if (errCode == 0) {
                    val data = dataJson.getJSONArray("data")
                    val length = data.length()
                    // Example: 100 notifications show "100", 101 show "99+", and none clears the
                    // badge.
                    if (length > 100) {
                        notificationCountTextView.text = "99+"
                    } else if (length > 0) {
                        notificationCountTextView.text = length.toString()
                    } else {
                        notificationCountTextView.text = ""
                    }
                }
            } catch (ex: JSONException) {
                Logger.error("updateUnreadMessageCount json ex", ex.message ?: "")
            }
        }
        notificationApi.getNotifications()
    }

    private fun loadTeamFiles() {
        // Does nothing when TeamOperation.teamGuid matches no team. An empty children array shows
        // the empty message and leaves the previous items in place.
        val team = teamOperation.findTeam(TeamOperation.teamGuid)
        if (team != null) {
            val teamApi = TeamApi(this)
            teamApi.setTitleRaw("加载中")
            teamApi.successCallback = { json ->
                Logger.info("team", json)
                val file = JSONObject(json).getJSONObject("data").getJSONObject("file")
                val array = file.getJSONArray("children")
                val files = folderOperator.parseFileArray(array)
                if (files.size > 0) {
                    folderAdapter.items = files
                    folderAdapter.notifyDataSetChanged()
                } else {
                    showEmptyMessage("没有团队文件")
                }
            }
            teamApi.listTeamFiles(team.id)
        }
    }

    private fun loadFavourFiles() {
        // This is a local query with no network call. The list scrolls to the top, and an empty
        // result shows the empty message.
        val files = folderOperator.queryFavourites()
        folderAdapter.items = files
        folderAdapter.notifyDataSetChanged()
        folderRecycleView.scrollToPosition(0)
        if (files.size == 0) {
            showEmptyMessage("没有标星文件")
        }
    }

    /**
     * Request codes tell the results apart in onActivityResult. The two keys travel with createIntent's
     * extras.
     */
    companion object {
        const val requestLogin = 200
        const val requestMove = 201
        const val requestSetting = 202
        const val requestDocument = 203

        const val needFabKey = "need.fab"
        const val shareFolderKey = "is_share_folder"

        /**
         * Packs icon as GUID_KEY, ownerName as NAME_KEY and status as FILE_ID_KEY. onCreate reads
         * them back into folderGuid, folderTitle and folderId.
         */
        fun createIntent(context: Context, file: FileEntry, needsFab: Boolean = true, isShared: Boolean = false): Intent {
            val result = Intent(context, FolderActivity::class.java)
            val bundle = Bundle()
            bundle.putString(FileRepository.GUID_KEY, file.icon)
            bundle.putString(FileRepository.NAME_KEY, file.ownerName)
            bundle.putInt(FileRepository.FILE_ID_KEY, file.status)
            bundle.putBoolean(needFabKey, needsFab)
            bundle.putBoolean(shareFolderKey, isShared)
            result.putExtras(bundle)
            return result
        }
    }

    private fun localCreateHandle(response: JSONObject, isPinned: Boolean = false) {
        // Parses the created file under folderId and puts it at the top of the list. In PERSONAL
        // it is copied into Realm once, skipped if its guid already exists, with a sort key below
        // the first entry. Other sources only prepend it to the in-memory list. The loading HUD is
        // closed in every case.
        val entry = FileEntry()
        val data = response.getJSONObject("data")
        val createdFile = FileRepository.parseFileWithParent(entry, data, folderId)
        if (createdFile != null) {
            // Copies, which arrive with isPinned true, are marked both pinned and shared before
            // they are stored.
            if (isPinned) {
                createdFile.setPinned(true)
                createdFile.setShared(true)
            }
            if (fileSource == FileSource.PERSONAL) {
                if (folderOperator.findByGuid(createdFile.icon) == null) {
                    realm.beginTransaction()
                    val item = realm.copyToRealm(createdFile)
                    // revision is set to folderId so that the revision query in onRefresh and
                    // openPersonal includes the new entry.
                    item.revision = folderId
                    val firstItem = folderAdapter.items?.firstOrNull()
                    if (folderAdapter.items != null && firstItem != null) {
                        // Example: if the first entry has wordCount 20, the new entry gets -80 and
                        // sorts first in the ascending wordCount order. An empty list gives -100.
                        item.wordCount = firstItem.wordCount - 100
                    } else {
                        item.wordCount = 0 - 100
                    }
                    realm.commitTransaction()
                    refreshAdapter(item.icon)
                }
            } else {
                Logger.error("team create", "create")
                // A null list skips the insert, and refreshAdapter then finds no first row to
                // notify.
                folderAdapter.items?.add(0, createdFile)
                refreshAdapter(createdFile.icon)
            }
        }
        if (mCreateLoadingDialog.isShowing()) {
            mCreateLoadingDialog.dismiss()
        }
    }

    /**
     * 检查是否需要升级
     */
    private fun isUpdateRequired(updateInfo: UpdateInfo?): Boolean {
        // The offered code must be above both the ignored code and the installed code. Example:
        // installed 40 and ignored 41 with offered 41 gives false; offered 42 gives true.
        return updateInfo != null
                && updateInfo.code > AppSettings.getIgnoredVersionCode()
                && updateInfo.code > getVersionCode(this)
    }

    private fun createFolder(name: String, type: Int) {
        if (!mCreateLoadingDialog.isShowing()) {
            mCreateLoadingDialog.showMessage("创建中")
        }
        // Used for folders and documents alike; type chooses which. TEAM creates also pass
        // TeamOperation.currentTeam. The HUD closes either in localCreateHandle after code 0 or in
        // the failure branches here.
        val fileApi = FileApi(this)
        // Posted before the request is sent, so listeners receive it whatever the server replies.
        CreateEvent(folderId, name, type).post()
        fileApi.successCallback = { json ->
            val jsonObject = JSONObject(json)
            if (jsonObject.getInt("code") == 0) {
                localCreateHandle(jsonObject)
                emptyLayout.visibility = View.GONE
            } else {
                showToast(this, "新建失败")
                mCreateLoadingDialog.dismiss()
            }
        }
        fileApi.failureCallback = { _, _ ->
            showToast(this, "新建失败")
            mCreateLoadingDialog.dismiss()
        }
        if (fileSource == FileSource.TEAM) {
            fileApi.createFile(name, type.toString(), folderId.toString(), TeamOperation.currentTeam)
        } else {
            fileApi.createFile(name, type.toString(), folderId.toString())
        }
    }

    /**
     * A move into a shared folder asks first, as it changes sharing permissions; others run at once.
     */
    fun moveFileWithConfirm(moveGuid: String, toGuid: String, parentId: Int, isTargetShared: Boolean) {
        if (!isTargetShared) {
            moveFile(moveGuid, parentId, toGuid)
        } else {
            val msg = "移动会造成共享权限变化，确定移动吗？"
            ConfirmDialog(this, msg, {
                moveFile(moveGuid, parentId, toGuid)
            }).show()
        }
    }

    private fun moveFile(guid: String, parentId: Int, parentGuid: String) {
        // Moves the file to parentGuid on the server. It then sets the local entry's revision to
        // parentId and requests this folder again so the list reflects the move. Code 1 shows the
        // server message, and any exception while handling the reply shows a generic failure
        // toast.
        val fileApi = FileApi(this)

        fileApi.setTitleRaw("移动中")
        fileApi.successCallback = { json ->
            try {
                val jsonObject = JSONObject(json)
                when (jsonObject.getInt("code")) {
                    0 -> {
                        realm.executeTransaction(Realm.Transaction { transactionRealm ->
                            val results = transactionRealm.where(FileEntry::class.java).equalTo("icon", guid).findAll()
                            if (results.size > 0) {
                                Logger.info("query file", "count = ${results.size} guid = ${results.get(0).icon}" +
                                        " name = ${results.get(0).ownerName} parent id = ${results.get(0).revision}" +
                                        " sort = ${results.get(0).wordCount}")
                                // Only the first match is changed, even when several entries share
                                // the guid.
                                results.first().revision = parentId
                            }
                        }, object : Realm.Transaction.Callback() {
                            // The folder request runs in onSuccess, after the transaction has
                            // committed, so it sees the new parent.
                            override fun onSuccess() {
                                super.onSuccess()
                                folderOperator.requestFile(folderGuid, folderId, getActivity())
                            }
                        })
                    }
                    1 -> {
                        val message = jsonObject.getString("message")
                        if (!message.isNullOrEmpty()) {
                            showToast(this, message)
                        }
                    }
                }
            } catch (ex: Exception) {
                showToast(this, "移动文件失败")
            }
        }
        fileApi.failureCallback = { _, _ ->
            showToast(this, "移动文件失败")
        }
        fileApi.move(guid, parentGuid)
    }

    /**
     * 在线版本的主版本号是否不大于当前APP的主版本号（是则不需要强制升级）
     */
    private fun isVersionNotNewer(value: String): Boolean {
        // Empty input returns true without reading the app version.
        var result = true
        if (value.isNotEmpty()) {
            val versionName = getVersionName(this)
            // Both version strings need a dot and digits before it; only the part before the first
            // dot is compared. Example: online "10.2" against app "9.8" compares 10 <= 9, which
            // gives false.
            val current = versionName.substring(0, versionName.indexOf(".")).toInt()
            result = value.substring(0, value.indexOf(".")).toInt() <= current
        }
        return result
    }

    private fun login(action: String? = null) {
        // Marks the user as logged out, then opens the login screen for requestLogin. A non-null
        // action travels as PARAM_TOKEN. onActivityResult treats any return from that screen as a
        // completed login.
        AppSettings.setLoggedIn(false)
        val intent = Intent(this, UserLoginActivity::class.java)
        if (action != null) {
            intent.putExtra(UserLoginActivity.PARAM_TOKEN, action)
        }
        startActivityForResult(intent, requestLogin)
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    private fun checkLoginBindSocketService(isLogin: Boolean = false) {
        // isLogin true skips the stored login check; onActivityResult passes it right after the
        // login screen returns. SocketService is started only when AppSettings reports it as not
        // enabled. Without a login, the login screen opens.
        if (isLogin || AppSettings.isLoggedIn()) {
            if (!AppSettings.isServiceEnabled()) {
                startService(Intent(this, SocketService::class.java))
            }
            Logger.info("start service", "SocketService")
        } else {
            login()
        }
    }

    private fun refreshDrawerInfo(avatar: String? = null) {
        // Needs the navigation view of the root layout. A null avatar falls back to the stored
        // URL; the name always comes from AppSettings.
        val avatarImageView = navigationView.findViewById<ImageView>(R.id.user_photo_image_view)
        val userNameTextView = navigationView.findViewById<TextView>(R.id.user_name_text_view)

        val avatarUrl = avatar ?: AppSettings.getAvatar()
        val name = AppSettings.getUserName()
        avatarImageView.loadUserLogo(avatarUrl, this)
        userNameTextView.text = name
    }

    private fun showEmptyMessage(message: String) {
        emptyTitle.setText(message)
        emptyLayout.visibility = View.VISIBLE
    }

    /**
     * Assumes the new entry is at position 0. When openWhenCreated is set and that entry is not a
     * folder, it is opened once and the flag is cleared.
     */
    private fun refreshAdapter(guid: String?) {
        val firstItem = folderAdapter.items?.firstOrNull()
        Logger.error("refresh adapter", "$guid first guid = ${firstItem?.icon}")
        if (firstItem != null) {
            // An insert at 0 is notified even when guid differs from the first item's icon; guid
            // is only logged.
            folderAdapter.notifyItemInserted(0)
            layoutManager.scrollToPosition(0)
            if (openWhenCreated && !firstItem.isFolder) {
                openWhenCreated = false
                onItemClick(firstItem, 0)
            }
        }
    }

    private fun removeFileFromList(file: FileEntry) {
        // The index is taken before deleteFromRealm, because a deleted Realm object's fields can
        // no longer be read. In PERSONAL the entry is always deleted from Realm. In other sources
        // it is deleted only when the user id equals file.level; otherwise it is just dropped from
        // the in-memory list.
        val index = folderAdapter.items?.indexOfFirst { file.status == it.status } ?: -1
        if (fileSource == FileSource.PERSONAL) {
            Realm.getDefaultInstance().executeTransaction {
                file.deleteFromRealm()
            }
        } else {
            Logger.error("team delete", "delete")
            if (AppSettings.getUserId() == file.level.toString()) {
                Realm.getDefaultInstance().executeTransaction {
                    file.deleteFromRealm()
                }
            } else {
                folderAdapter.items?.remove(file)
            }
        }
        if (index != -1) {
            folderAdapter.notifyItemRemoved(index)
        }
    }

    fun onLogout() {
        // Clears the badge, stops the push service if bound, resets the menu and the team, returns
        // to PERSONAL and finally opens login.
        notificationCountTextView.text = ""
        socketService?.apply {
            stop()
        }
        menuAdapter.reset()
        TeamOperation.teamGuid = ""
        openPersonal()
        login()
    }

    override fun openTeam(name: String) {
        // This is the only opener with no same-section guard, so picking a team again reloads it.
        // Team files load only after the drawer closes, through the one-shot callback.
        emptyLayout.visibility = View.GONE
        // createFolder sends this name with team creates.
        TeamOperation.currentTeam = name
        setTitleText(name)
        if (folderId == FileRepository.ROOT_ID) {
            setNotificationHidden(false)
        }
        setElevationOn(true)
        setFabHidden(false)
        fileSource = FileSource.TEAM
        // The callback clears itself, so later drawer closes do nothing.
        drawerListener.callback = {
            loadTeamFiles()
            drawerListener.callback = null
        }
        Logger.info("open team", name)
        closeDrawer()
    }

    override fun onOperationResult(msg: String, type: RequestResult) {
        // On the root screen any result, of any type, requests the root folder again, up to three
        // times. The fourth call resets the counter, deletes every stored FileEntry, not just this
        // folder's, and opens login, passing the access token when one is stored. On child screens
        // only FAILED acts: FAVOUR empties the list, and PERSONAL finishes the screen.
        if (folderId == FileRepository.ROOT_ID) {
            if (authRetryCount < 3) {
                authRetryCount++
                folderOperator.requestFile(folderGuid, folderId, this)
            } else {
                authRetryCount = 0
                showToast(this, "您的验证失效，请重新登录")
                val token = AppSettings.getAccessToken()
                if (token.isNotEmpty()) {
                    realm.beginTransaction()
                    realm.where(FileEntry::class.java).findAll().clear()
                    realm.commitTransaction()
                    login(token)
                } else {
                    login()
                }
            }
        } else {
            if (type == RequestResult.FAILED) {
                if (fileSource == FileSource.FAVOUR) {
                    folderAdapter.items = null
                    folderAdapter.notifyDataSetChanged()
                    showToast(this, msg)
                } else if (fileSource == FileSource.PERSONAL) {
                    finish()
                    showToast(this, msg)
                }
            }
        }
    }

    override fun onItemsLoaded(files: ArrayList<FileEntry>) {
        // Replaces the list wholesale. An empty result shows the starred-files message whatever
        // the section.
        folderAdapter.items = files
        folderAdapter.notifyDataSetChanged()
        if (files.size == 0) {
            showEmptyMessage("没有标星文件")
        }
    }

    override fun onQuit(file: FileEntry) {
        // Shared screens refuse outright. Otherwise, after confirmation, a DeleteEvent is posted,
        // the share is removed on the server, and the entry leaves the list only when the reply
        // code is 0.
        if (isShared) {
            MessageDialog(this, "你没有权限退出共享该文件", true).show()
        } else {
            ConfirmDialog(this, "退出后你将无权限访问该文件", {
                val fileApi = FileApi(this)
                DeleteEvent(file.icon).post()
                fileApi.successCallback = { json ->
                    if (JSONObject(json).getInt("code") != 0) {
                        showToast(this, "退出共享失败")
                    } else {
                        removeFileFromList(file)
                    }
                }
                fileApi.failureCallback = { _, _ ->
                    showToast(this, "退出共享失败")
                }
                fileApi.deleteShare(file.icon)
            }).show()
        }
    }

    override fun onDelete(file: FileEntry) {
        val typeName = FileRepository.typeName(file.type)
        ConfirmDialog(this, "你确定要删除该${typeName}吗？", {
            val fileApi = FileApi(this)
            // The DeleteEvent goes out before the request, so it is posted even when deletion then
            // fails.
            DeleteEvent(file.icon).post()
            fileApi.successCallback = { json ->
                if (JSONObject(json).getInt("code") != 0) {
                    showToast(this, "删除${typeName}失败")
                } else {
                    removeFileFromList(file)
                }
            }
            fileApi.failureCallback = { _, _ ->
                showToast(this, "删除${typeName}失败")
            }
            fileApi.delete(file.icon)
        }).show()
    }

    override fun onMove(file: FileEntry) {
        // folderId is passed as the move screen's position. The chosen target returns through
        // onActivityResult under requestMove.
        startActivityForResult(MoveFolderActivity.createIntent(this, folderId, file.ownerName, file.icon), requestMove, null)
    }

    override fun onRename(file: FileEntry) {
        val typeName = FileRepository.typeName(file.type)
        InputDialog(this, "重命名$typeName", file.ownerName, { newName ->
            if (newName.length > 40) {
                showToast(this, "名字不能超过40")
            } else {
                val fileApi = FileApi(this)
                PrepareRenameRequest(file.icon).post()
                fileApi.successCallback = { json ->
                    if (JSONObject(json).getInt("code") == 0) {
                        realm.executeTransaction {
                            file.ownerName = newName
                        }
                        val index = folderAdapter.items?.indexOfFirst { file.status == it.status } ?: -1
                        if (index != -1) {
                            folderAdapter.notifyItemChanged(index)
                        }
                    } else {
                        showToast(this, "重命名失败")
                    }
                }
                fileApi.failureCallback = { _, _ ->
                    showToast(this, "重命名失败")
                }
                fileApi.rename(newName, file.icon)
            }
        }).show()
    }

    override fun onShare(file: FileEntry) {
        startActivity(CooperateActivity.createIntent(this, file.icon, file.status.toString()))
    }

    override fun onCopy(file: FileEntry) {
        // Expired enterprise accounts only see the expiry dialog. Otherwise the CreateEvent is
        // posted with the name "副本 " followed by the original name, and a code-0 reply goes
        // through localCreateHandle with isPinned true.
        if (AppSettings.getUserType().equals(AppConstants.ENTERPRISE_EXPIRED)) {
            showExpiresDialog()
        } else {
            val fileApi = FileApi(this)
            CreateEvent(folderId, "副本 ${file.ownerName}", file.type).post()
            fileApi.setTitleRaw("提交中")
            fileApi.successCallback = { json ->
                val jsonObject = JSONObject(json)
                if (jsonObject.getInt("code") != 0) {
                    showToast(this, "创建副本失败")
                } else {
                    localCreateHandle(jsonObject, true)
                }
            }
            fileApi.failureCallback = { _, _ ->
                showToast(this, "创建副本失败")
            }
            fileApi.copy(file.icon)
        }
    }

    override fun onFavour(file: FileEntry) {
        // Sends the inverted starred state, where a null pinned counts as false. The reply body is
        // not inspected. After a success the local flag flips, and the row is removed in FAVOUR,
        // redrawn in PERSONAL, and left alone in other sections.
        val fileApi = FileApi(this)
        fileApi.successCallback = { json ->
            runOnUiThread {
                FileIdEvent(file.status).post()
                val index = folderAdapter.items?.indexOfFirst { file.status == it.status } ?: -1
                Logger.error("favour findIndex", "$index,type:$fileSource")
                // The flip and the notification happen only when the file's status matches a
                // listed entry.
                if (index != -1) {
                    realm.beginTransaction()
                    file.pinned = file.pinned != true
                    realm.commitTransaction()
                    when (fileSource) {
                        FileSource.FAVOUR -> folderAdapter.notifyItemRemoved(index)
                        FileSource.PERSONAL -> folderAdapter.notifyItemChanged(index)
                        else -> {
                        }
                    }
                }
            }
        }
        fileApi.setStarred(file.icon, file.pinned != true)
    }

    override fun onItemLongClick(file: FileEntry) {
        // The dialog's options come from FileRepository.fileAction(file) and the current section.
        // The user's choice comes back to this activity as menuListener.
        val permission = FileRepository.fileAction(file)
        val dialog = FileMenuDialog(this, permission, file, fileSource)
        dialog.menuListener = this
        dialog.show()
    }

    override fun onItemClick(file: FileEntry, position: Int) {
        // Folders open a new FolderActivity, and from FAVOUR that child has no fab. Other types
        // open DocumentActivity for requestDocument, and the guid is remembered for
        // refreshFileName.
        if (file.type == FileRepository.FOLDER_TYPE) {
            val needsFab = fileSource != FileSource.FAVOUR
            // Shared unless this screen is not shared and the user id equals file.level. Example:
            // the user's own folder in a non-shared parent gives false; any folder inside a shared
            // screen gives true.
            val isShareFolder = !(!isShared && AppSettings.getUserId().equals(file.level.toString()))
            startActivity(createIntent(this, file, needsFab, isShareFolder))
        } else {
            val path = file.path ?: ""
            val intent = DocumentActivity.createIntent(this, file.icon, file.status, file.ownerName, FileRepository.fileAction(file), path, true, file.type, isShared)
            Logger.info("open file with", "position = $position and file id = ${file.status}")
            pendingDocument = OpenedFile(file.icon)
            startActivityForResult(intent, requestDocument)
        }
    }

    override fun onTypeSelected(type: Int) {
        // Folder names over 40 characters are refused, and an empty name becomes the default
        // folder name. Other types skip the name dialog.
        if (type == FileRepository.FOLDER_TYPE) {
            InputDialog(this, "新建文件夹", "", { name ->
                if (name.length > 40) {
                    showToast(this, "新建文件夹的名称长度不能超过40")
                } else {
                    createFolder(if (name.isEmpty()) "新建文件夹" else name, type)
                }
            }, "输入文件夹名称").show()
        } else {
            // A document is created straight away with a default title. openWhenCreated makes
            // refreshAdapter open it as soon as it shows up first in the list.
            createFolder("无标题", type)
            openWhenCreated = true
        }
    }

    /**
     * Deleted items are matched by file id, and event.file must be non-null or the `!!` throws. In
     * FAVOUR the transaction runs even when the item is not listed and removal is notified only
     * for a found index. In PERSONAL the transaction runs only when the item is listed.
     */
    fun handleDeleteEvent(event: FileChangeEvent) {
        when (fileSource) {
            FileSource.FAVOUR -> {
                // The position is taken before the transaction removes the entry.
                val index = folderAdapter.findPositionByFileId(event.file?.status!!)
                realm.executeTransaction(event.transaction, object : Realm.Transaction.Callback() {
                    override fun onSuccess() {
                        super.onSuccess()
                        if (index >= 0) {
                            folderAdapter.notifyItemRemoved(index)
                        }
                    }
                })
            }
            FileSource.PERSONAL -> {
                val index = folderAdapter.findPositionByFileId(event.file?.status!!)
                if (index >= 0) {
                    realm.executeTransaction(event.transaction, object : Realm.Transaction.Callback() {
                        override fun onSuccess() {
                            super.onSuccess()
                            folderAdapter.notifyItemRemoved(index)
                        }
                    })
                }
            }
            else -> {
            }
        }
    }

    fun handleCreateEvent(event: FileChangeEvent) {
        // Applies the event's transaction, then on the UI thread refreshes Realm and finds the new
        // entry by file id to animate its insertion. PERSONAL applies it only when the entry's
        // revision equals folderId; on the root it also refreshes the unread count.
        when (fileSource) {
            FileSource.FAVOUR -> {
                realm.executeTransaction(event.transaction, object : Realm.Transaction.Callback() {
                    override fun onSuccess() {
                        super.onSuccess()
                        runOnUiThread {
                            // refresh lets this thread's Realm see the committed data before the
                            // position lookup.
                            realm.refresh()
                            val position = folderAdapter.findPositionByFileId(event.file?.status ?: -1)
                            Logger.error("refresh adapter", "${event.guid} first position = $position")
                            if (position != -1) {
                                folderAdapter.notifyItemInserted(position)
                                layoutManager.scrollToPosition(position)
                            }
                        }
                    }
                })
            }
            FileSource.PERSONAL -> {
                if (folderId == event.file?.revision) {
                    realm.executeTransaction(event.transaction, object : Realm.Transaction.Callback() {
                        override fun onSuccess() {
                            super.onSuccess()
                            runOnUiThread {
                                realm.refresh()
                                val position = folderAdapter.findPositionByFileId(event.file?.status ?: -1)
                                Logger.error("refresh adapter", "${event.guid} first position = $position")
                                if (position != -1) {
                                    folderAdapter.notifyItemInserted(position)
                                    layoutManager.scrollToPosition(position)
                                }
                                if (folderId == FileRepository.ROOT_ID) {
                                    updateUnreadMessageCount()
                                }
                            }
                        }
                    })
                }
            }
            else -> {
            }
        }
    }

    fun handleUpdateEvent(event: FileChangeEvent) {
        // index is taken before the transaction and newIndex after it, so FAVOUR can tell a
        // change, a removal and an insertion apart. Example: an update that takes a listed entry
        // out of the results gives index 2 and newIndex -1, so row 2 is removed. PERSONAL only
        // redraws entries that are already listed.
        val index = folderAdapter.findPositionByFileId(event.file?.status ?: -1)
        when (fileSource) {
            FileSource.FAVOUR -> {
                realm.executeTransaction(event.transaction, object : Realm.Transaction.Callback() {
                    override fun onSuccess() {
                        super.onSuccess()
                        val newIndex = folderAdapter.findPositionByFileId(event.file?.status ?: -1)
                        if (index >= 0 && newIndex >= 0) {
                            folderAdapter.notifyItemChanged(index)
                        } else if (index >= 0 && newIndex < 0) {
                            folderAdapter.notifyItemRemoved(index)
                        } else if (index < 0 && newIndex >= 0) {
                            folderAdapter.notifyItemInserted(newIndex)
                            layoutManager.scrollToPosition(newIndex)
                        }
                    }
                })
            }
            FileSource.PERSONAL -> {
                if (index >= 0) {
                    realm.executeTransaction(event.transaction, object : Realm.Transaction.Callback() {
                        override fun onSuccess() {
                            super.onSuccess()
                            folderAdapter.notifyItemChanged(index)
                        }
                    })
                }
            }
            else -> {
            }
        }
    }

    override fun onRefresh() {
        // Reloads from Realm the entries whose revision equals folderId, ascending by wordCount;
        // this is why new entries get a lower wordCount. A successful reload resets
        // authRetryCount.
        folderAdapter.items = realm.where(FileEntry::class.java).equalTo("revision", folderId).findAllSorted("wordCount", Sort.ASCENDING)
        folderAdapter.notifyDataSetChanged()
        if ((folderAdapter.items?.size ?: 0) <= 0) {
            showEmptyMessage("该文件夹为空")
        } else {
            emptyLayout.visibility = View.GONE
        }
        authRetryCount = 0
    }

    override fun openFavour() {
        // Choosing FAVOUR again does nothing. Local favourites load after the drawer closes, while
        // requestFileByGuid asks for fresh data in the meantime.
        if (fileSource != FileSource.FAVOUR) {
            setElevationOn(true)
            emptyLayout.visibility = View.GONE
            titleView?.text = "标星文件"
            if (folderId == FileRepository.ROOT_ID) {
                setNotificationHidden(true)
            }
            setFabHidden(true)
            fileSource = FileSource.FAVOUR
            mMainContainer.visibility = View.VISIBLE
            mFragmentContainer.visibility = View.GONE
            // In this section switchFragment only removes the current fragment.
            switchFragment()
            drawerListener.callback = {
                loadFavourFiles()
                drawerListener.callback = null
            }
            closeDrawer()
            folderOperator.requestFileByGuid(folderGuid, this)
        }
    }

    override fun openPersonal() {
        // Loads this folder from Realm at once rather than after the drawer closes, and fetches
        // user info again when logged in.
        if (fileSource != FileSource.PERSONAL) {
            setElevationOn(true)
            emptyLayout.visibility = View.GONE
            titleView?.text = "个人桌面"
            setNotificationHidden(false)
            setFabHidden(false)
            fileSource = FileSource.PERSONAL
            mMainContainer.visibility = View.VISIBLE
            mFragmentContainer.visibility = View.GONE
            // Restores the message icon that openBusiness replaced.
            notificationButton?.setBackgroundResource(R.drawable.selector_notification)
            switchFragment()
            folderAdapter.items = realm.where(FileEntry::class.java).equalTo("revision", folderId).findAllSorted("wordCount", Sort.ASCENDING)
            folderAdapter.notifyDataSetChanged()
            closeDrawer()
            if (isLoggedIn()) {
                fetchUserInfo()
            }
        }
    }

    override fun openRecent() {
        if (fileSource != FileSource.RECENT) {
            setElevationOn(true)
            fileSource = FileSource.RECENT
            titleView?.text = "最近打开"
            setNotificationHidden(false)
            notificationButton?.setBackgroundResource(R.drawable.selector_notification)
            switchFragment()
            // The callback only clears itself, which replaces any loader left pending by an
            // earlier section.
            drawerListener.callback = {
                drawerListener.callback = null
            }
            closeDrawer()
        }
    }

    override fun openBusiness() {
        if (fileSource != FileSource.BUSINESS) {
            setElevationOn(true)
            fileSource = FileSource.BUSINESS
            titleView?.text = "企业管理"
            // The button stays visible with the add-member icon while the count badge is hidden.
            notificationButton?.visibility = View.VISIBLE
            notificationCountTextView.visibility = View.INVISIBLE
            notificationButton?.setBackgroundResource(R.drawable.add_share_member_icon)
            switchFragment()
            drawerListener.callback = {
                drawerListener.callback = null
            }
            closeDrawer()
        }
    }

    override fun openSettings(){
        // `!==` checks identity, which for enum constants gives the same result as `!=`. Settings
        // is the only section that turns the app bar elevation off.
        if (fileSource !== FileSource.SETTING) {
            fileSource = FileSource.SETTING
            setElevationOn(false)
            titleView?.text = "账号设置"
            setNotificationHidden(true)
            switchFragment()
            drawerListener.callback = {
                drawerListener.callback = null
            }
            closeDrawer()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // requestLogin acts whatever the result code is. requestMove acts only on RESULT_OK with
        // the move guid, target guid and id present. requestDocument refreshes the name on
        // RESULT_OK and deletes locally on DocumentActivity.RESULT_DELETE.
        super.onActivityResult(requestCode, resultCode, data)
        Logger.info("onActivityResult", "request code = $requestCode result code = $resultCode")
        if (requestCode == requestLogin) {
            Logger.info("finish from login", AppSettings.getAvatar().toString())
            checkLoginBindSocketService(true)
            refreshDrawerInfo()
            menuAdapter.refreshMenu()
            menuAdapter.notifyDataSetChanged()
        } else if (requestCode == requestMove) {
            Logger.info("finish from move", requestCode.toString())
            if (resultCode == Activity.RESULT_OK) {
                val moveGuid = data?.extras?.getString("moveGuid")
                val toGuid = data?.extras?.getString("toGuid")
                // When the extras lack this key, getBoolean returns false, so the target is
                // treated as not shared.
                val isShare = data?.extras?.getBoolean("isShare")
                val moveFolderId = data?.extras?.getInt("moveFolderId")
                if (moveGuid != null && toGuid != null && moveFolderId != null) {
                    moveFileWithConfirm(moveGuid, toGuid, moveFolderId, isShare ?: false)
                }
            }
        } else if (requestCode == requestSetting) {
            Logger.info("finish from setting", requestCode.toString())
            if (folderId == FileRepository.ROOT_ID) {
                refreshDrawerInfo()
            }
        } else if (requestCode == requestDocument) {
            if (resultCode == Activity.RESULT_OK) {
                Logger.info("finish from document", requestCode.toString())
                refreshFileName()
            } else if (resultCode == DocumentActivity.RESULT_DELETE) {
                Logger.info("finish from document delete file", requestCode.toString())
                if (data != null) {
                    // The deleted document's guid comes back under GUID_KEY.
                    folderOperator.deleteFile(data.getStringExtra(FileRepository.GUID_KEY))
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        var needsFab = true
        try {
            // A launch without extras throws here. The catch keeps the defaults, including
            // folderId as ROOT_ID, which makes this the root screen.
            val bundle = intent.extras
            folderGuid = bundle.getString(FileRepository.GUID_KEY)
            folderTitle = bundle.getString(FileRepository.NAME_KEY)
            folderId = bundle.getInt(FileRepository.FILE_ID_KEY)
            needsFab = bundle.getBoolean(needFabKey)
            isShared = bundle.getBoolean(shareFolderKey)
        } catch (ex: Exception) {
            Logger.error("", "in home page and displayMetrics = ${resources.displayMetrics.density}")
        }
        // Root-only setup: teams, drawer, socket service or login, push-service binding, network
        // receiver and cookie store. Child screens only set the folder layout.
        if (folderId == FileRepository.ROOT_ID) {
            Logger.error("onCreate", "id = $folderId")
            teamOperation.loadTeams()
            setContentView(R.layout.activity_main)
            initDrawerMenu()
            refreshDrawerInfo()
            checkLoginBindSocketService()
            bindService(Intent(this, SMPushService::class.java), serviceConnection, Context.BIND_AUTO_CREATE)
            registerNetworkReceiver()
            HttpManager.setupCookieStore()
        } else {
            setContentView(R.layout.activity_folder)
        }
        // These steps need the content view set above. setupRecycler also creates folderAdapter,
        // which reads folderId.
        initToolbar()
        setupRecycler()
        initFab(needsFab)
        Logger.info("EventBus register", folderId.toString())
        // Root and child screens alike check for an update.
        checkUpdate()
    }

    override fun onDestroy() {
        // Unbinding and unregistering happen only on the root screen, mirroring onCreate. The list
        // is dropped before the Realm is closed.
        if (folderId == FileRepository.ROOT_ID) {
            unbindService(serviceConnection)
            if (networkReceiver != null) {
                unregisterReceiver(networkReceiver)
            }
        }
        folderAdapter.items = null
        realm.close()
        Logger.info("EventBus unregister", folderId.toString())
        super.onDestroy()
    }

    override fun onEventMainThread(event: Any) {
        // String events handle logout, exit and profile refresh. File changes are handled only for
        // this folder, matched by parentId. A failed socket connection opens login.
        if (event == "logout") {
            onLogout()
        } else if (event == "exit") {
            finish()
        } else if (event == "avatar") {
            refreshDrawerInfo(null)
        } else if (event == "name") {
            refreshDrawerInfo(null)
        } else if (event is FileChangeEvent) {
            // Events whose parentId differs from folderId are ignored.
            if (event.parentId == folderId) {
                Logger.warn("event bus ＝ SocketEvent", event.parentId.toString())
                when (event.eventType) {
                    OperationType.Delete -> {
                        handleDeleteEvent(event)
                    }
                    OperationType.Create -> {
                        handleCreateEvent(event)
                    }
                    OperationType.Update -> {
                        handleUpdateEvent(event)
                    }
                    else -> {
                    }
                }
            }
        } else if (event is ConnectStateEvent) {
            Logger.warn("event bus ＝ ConnectStateEvent", event.eventType.toString())
            when (event.eventType) {
                ConnectState.ConnectSuccess -> {
                    Logger.error("socket connect", "success")
                }
                ConnectState.ConnectFailed -> {
                    login()
                    Logger.error("socket connect", "failed")
                }
                else -> {
                }
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return super.onKeyDown(keyCode, event)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        VdsAgent.onOptionsItemSelected(this, item)
        var processed = false
        when (item?.itemId) {
            // Home finishes child screens. On the root screen the item is consumed without any
            // action.
            android.R.id.home -> {
                if (folderId != FileRepository.ROOT_ID) {
                    finish()
                }
                processed = true
            }
        }
        return processed || super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onStart() {
        // Runs on every start while logged in, before super.onStart. The root screen loads
        // according to its section, and RECENT and BUSINESS load nothing here. Child screens
        // request their folder again.
        if (isLoggedIn()) {
            if (folderId == FileRepository.ROOT_ID) {
                when (fileSource) {
                    FileSource.PERSONAL -> {
                        fetchUserInfo()
                        folderOperator.requestFile(folderGuid, folderId, this)
                        updateUnreadMessageCount()
                    }
                    FileSource.FAVOUR -> loadFavourFiles()
                    FileSource.TEAM -> loadTeamFiles()
                    FileSource.SETTING -> fetchUserInfo()
                    else -> {
                    }
                }
            } else {
                folderOperator.requestFile(folderGuid, folderId, this)
            }
        }
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
    }

    /**
     * Gives the anonymous Realm callback a plain reference to this activity.
     */
    fun getActivity(): Activity {
        return this
    }

    fun startUpdateService(dismiss: Boolean, updateInfo: UpdateInfo) {
        // Starts the APK download with the URL and MD5 from updateInfo. A false dismiss, which
        // comes from non-cancelable dialogs, also finishes the activity.
        val intent = Intent(applicationContext, UpdateDownloadService::class.java)
        intent.putExtra(UpdateDownloadService.EXTRA_APK_URL, updateInfo.url)
        intent.putExtra(UpdateDownloadService.EXTRA_APK_MD5, updateInfo.md5)
        startService(intent)
        if (!dismiss) {
            finish()
        }
    }

    /**
     * Converts the binder to IPushService and registers folderObserver. A disconnect only drops
     * the reference.
     */
    inner class FolderServiceConnection : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            this@FolderActivity.socketService = IPushService.PushServiceStub.asInterface(service)
            socketService?.registerCallback(folderObserver)
        }
        override fun onServiceDisconnected(name: ComponentName?) {
            socketService = null
        }
    }

    /**
     * A function object: invoking it returns a new DrawerCloseListener, and drawerListener gets
     * its instance this way.
     */
    internal object CreateDrawerListener : () -> DrawerCloseListener {
        override fun invoke() = DrawerCloseListener()
    }

    /**
     * Push callback that logs each message together with its type and data version.
     */
    internal class LogPushCallback() : IPushCallBack.PushCallBackStub() {
        override fun onMessage(json: String?, type: Int, dataVersion: Int) {
            Logger.info(json ?: "push json", "$type + $dataVersion")
        }
    }

    /**
     * Realm transaction that deletes the wrapped entry through the entry itself and ignores the
     * realm argument.
     */
    internal class DeleteTransaction(private val entry:FileEntry): Realm.Transaction{
        override fun execute(realm: Realm?) {
            entry.deleteFromRealm()
        }
    }

    /**
     * Realm transaction that deletes the wrapped entry through the entry itself and ignores the
     * realm argument.
     */
    internal class RemoveTransaction(private val entry:FileEntry): Realm.Transaction{
        override fun execute(realm: Realm?) {
            entry.deleteFromRealm()
        }
    }
}
