/*
 * Drives the settings screen, a ListView backed by SettingAdapter. Row taps pass through
 * handleMenuItem to the account-change, notification, about, chat-support and logout actions,
 * while the adapter's callbacks handle avatar, rename, expiry and upgrade taps. An avatar change
 * goes from ImagePickerDialog through PhotoSourceListener to the camera or gallery. The result
 * returns in onActivityResult and is uploaded by ImageUploader, whose onUploadFinished stores the
 * link. A camera capture keeps its target file in tempImageUri from openCamera until
 * onCameraResult. Logout stops SocketService, calls the server, and wipes local data only if the
 * call succeeds.
 */
package pelritec.shimo.Setting

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.RemoteException
import android.provider.MediaStore
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.widget.AdapterView
import android.widget.ListView

import pelritec.shimo.Core.Service.SocketService
import pelritec.shimo.Core.api.ImageUploader
import pelritec.shimo.Core.api.UploadFinishListener
import pelritec.shimo.Core.view.Hud
import pelritec.shimo.Core.view.ImagePickerDialog
import pelritec.shimo.Core.view.InputDialog
import pelritec.shimo.Core.hash.Logger
import pelritec.shimo.Core.hash.showToast
import pelritec.shimo.Core.model.ContactSearch
import pelritec.shimo.Core.socket.HttpManager
import pelritec.shimo.Document.DocumentActivity
import pelritec.shimo.Home.FileRepository
import pelritec.shimo.Home.FolderActivity
import pelritec.shimo.Home.UserSession
import pelritec.shimo.Image.MediaActivity
import pelritec.shimo.shimowendang.AppSettings
import pelritec.shimo.shimowendang.BaseFragment
import pelritec.shimo.shimowendang.R

import com.loopj.android.http.AsyncHttpResponseHandler
import com.loopj.android.http.RequestParams
import com.meiqia.core.callback.OnInitCallback
import com.meiqia.meiqiasdk.util.MQConfig
import com.meiqia.meiqiasdk.util.MQIntentBuilder

import de.greenrobot.event.EventBus

import io.realm.Realm

import java.io.File

import cz.msebera.android.httpclient.Header

class SettingFragment : BaseFragment(), UploadFinishListener, PhotoSourceListener, SettingActionListener {

    /**
     * Codes for activity results (REQUEST_*) and permission requests (PERMISSION_*);
     * onActivityResult branches on the REQUEST_ codes and onRequestPermissionsResult on
     * PERMISSION_PHONE_STATE.
     */
    companion object {
        val REQUEST_CAMERA = 10
        val REQUEST_GALLERY = 11
        val PERMISSION_CAMERA = 200
        val PERMISSION_STORAGE = 201
        val PERMISSION_PHONE_STATE = 203
        val REQUEST_REFRESH = 100
        val TAG = "setting.fragment"

        /**
         * Attaches the given Bundle before the fragment is added; the shown code of this fragment
         * never reads these arguments.
         */
        fun newInstance(arguments: Bundle): SettingFragment {
            val fragment = SettingFragment()
            fragment.arguments = arguments
            return fragment
        }
    }

    /**
     * Clears the signed-in state held on the device: AppSettings, cached files, contact search,
     * WebView cookies and the user session. The logged-in flag is written explicitly after
     * clearAll. One Realm instance is shared by FileRepository and UserSession and is closed only
     * after both have cleared.
     */
    private fun clearLocalData() {
        AppSettings.clearAll()
        AppSettings.setLoggedIn(false)
        val realm = Realm.getDefaultInstance()
        FileRepository(realm).clearAll()

        ContactSearch.getInstance().clearAll()

        CookieManager.getInstance().removeAllCookie()

        UserSession(realm).clearSession()
        realm.close()
    }

    /**
     * Builds the chat intent only in onSuccess, filling in the user's name, avatar and email from
     * AppSettings, then starts it. On failure it only logs, so the user sees no feedback.
     */
    private fun initMeiqia() {
        MQConfig.init(activity, "YOUR_MEIQIA_APP_KEY", object : OnInitCallback {
            override fun onFailure(code: Int, message: String?) {
                Logger.debug("me chat", "init failed")
            }

            override fun onSuccess(response: String) {
                Logger.info("me chat", "init success")
                val clientInfo = HashMap<String, String>()
                clientInfo.put("name", AppSettings.getUserName())
                clientInfo.put("avatar", AppSettings.getAvatar())
                clientInfo.put("email", AppSettings.getUserEmail())
                val intent = MQIntentBuilder(activity).setClientInfo(clientInfo).build()
                startActivity(intent)

            }
        })
    }


    /**
     * Created on first access using activity, so it must not be read before the fragment is
     * attached; this fragment registers itself as the adapter's listener.
     */
    val settingAdapter : SettingAdapter by lazy {
        SettingAdapter(activity).apply {
            setListener(this@SettingFragment)
        }
    }


    /**
     * Opens chat support at once if READ_PHONE_STATE is already granted; otherwise it requests the
     * permission under PERMISSION_PHONE_STATE, and onRequestPermissionsResult calls initMeiqia if
     * it is granted.
     */
    private fun checkPhoneStatePermission() {
        // Check phone state permission
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_PHONE_STATE)) {
                requestPermissions(arrayOf(Manifest.permission.READ_PHONE_STATE), PERMISSION_PHONE_STATE)
            } else {
                // 申请授权。
                requestPermissions(arrayOf(Manifest.permission.READ_PHONE_STATE), PERMISSION_PHONE_STATE)
            }
        } else {
            // 如果有权限，直接进入
            initMeiqia()
        }
    }


    /**
     * The socket service is stopped before the request is sent, so it stays stopped even if
     * /logout fails. Local data is cleared only on success, and then the host must be a
     * FolderActivity or the cast throws.
     */
    private fun logout() {
        activity.stopService(Intent(activity, SocketService::class.java))
        Logger.debug("setting", "logout")
        val hud = Hud(activity)
        hud.showMessage("退出中")
        HttpManager.getInstance().request(
                activity,
                null,
                "/logout|GET",
                null,
                null, object : AsyncHttpResponseHandler() {
            // A failure only closes the HUD and logs, so the user stays logged in locally.
            override fun onFailure(statusCode: Int, headers: Array<Header>?, responseBody: ByteArray?, error: Throwable?) {
                hud.dismiss()
                Logger.debug(TAG, "logout error " + statusCode + "}")
            }

            @Throws(RemoteException::class)
            override fun onSuccess(statusCode: Int, headers: Array<Header>?, responseBody: ByteArray?) {
                hud.dismiss()
                clearLocalData()
                (activity as FolderActivity).onLogout()
            }
        }
        )
    }

    /**
     * The picked image returns in onActivityResult under REQUEST_GALLERY; onGalleryResult then
     * reads its path from the "data" extra.
     */
    private fun openGallery() {
        val intent = MediaActivity.createIntent(activity)
        startActivityForResult(intent, REQUEST_GALLERY)
    }

    /**
     * The camera app writes the photo to a timestamped png in the external storage root, such as
     * temp_capture_1700000000000.png. The Uri is kept in tempImageUri because onCameraResult reads
     * it from there, not from the result intent.
     */
    private fun openCamera() {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        val uri = Uri.fromFile(File(Environment.getExternalStorageDirectory(), "/temp_capture_" + System.currentTimeMillis() + ".png"))
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
        tempImageUri = uri
        startActivityForResult(intent, REQUEST_CAMERA)
    }

    /// ==== listener =====

    /// Change Name
    private fun showRenameDialog() {
        // Names longer than 40 characters are rejected with a toast and never sent. A valid name
        // is posted to /user_edit; only on success is it saved to AppSettings, the list redrawn
        // and "name" posted on EventBus.
        val name = AppSettings.getUserName()
        InputDialog(activity, "修改昵称", name, { newName ->
            if (newName.length > 40) {
                showToast(this, "名字不能超过40个字")
            } else {
                val params = RequestParams()
                params.put("name", newName)
                HttpManager.getInstance().request(
                        activity,
                        null,
                        "/user_edit|POST",
                        null,
                        params,
                        object : AsyncHttpResponseHandler() {
                            override fun onSuccess(statusCode: Int, headers: Array<out Header>?, responseBody: ByteArray?) {
                                Logger.debug("user rename", "success")
                                AppSettings.setUserName(newName)
                                settingAdapter.notifyDataSetChanged()
                                EventBus.getDefault().post("name")
                                showToast(this@SettingFragment, "修改用户名成功")
                            }

                            override fun onFailure(statusCode: Int, headers: Array<out Header>?, responseBody: ByteArray?, error: Throwable?) {
                                Logger.debug("user rename", "failure")
                                showToast(this@SettingFragment, "修改用户名失败")
                            }
                        })
            }
        }).show()
    }

    /// Photo Source Dialog Handle
    private var tempImageUri: Uri? = null
    /**
     * openCamera runs only when requestPermissionsIfNeeded returns true; otherwise this method
     * returns and the answer arrives in onRequestPermissionsResult.
     */
    override fun onCameraClick() {
        // Check camera permission
        if (!requestPermissionsIfNeeded(arrayOf(Manifest.permission.CAMERA), PERMISSION_CAMERA))
            return

        openCamera()
    }

    /**
     * Does nothing if tempImageUri is null. Otherwise it uploads the captured file with this
     * fragment as listener, so onUploadFinished receives the link.
     */
    fun onCameraResult() {
        Logger.info(TAG, "return by camera")
        if (tempImageUri != null) {
            ImageUploader(activity, true, this).uploadFile(tempImageUri!!.path)
        }
    }

    /**
     * openGallery runs only when requestPermissionsIfNeeded returns true for
     * READ_EXTERNAL_STORAGE.
     */
    override fun onGalleryClick() {
        // Check gallery permission
        if (!requestPermissionsIfNeeded(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), PERMISSION_STORAGE))
            return

        openGallery()
    }

    /**
     * The picker returns the file path as the string extra "data"; a missing intent or extra ends
     * without an upload.
     */
    fun onGalleryResult(data: Intent?) {
        Logger.info(TAG, "return by gallery")
        val path = data?.extras?.getString("data")
        if (path != null) {
            ImageUploader(activity, true, this).uploadFile(path)
        }
    }


    /// Click
    override fun onPhotoClick() {
        // Devices without FEATURE_CAMERA get a toast and no picker, so the gallery option cannot
        // be reached on them either.
        if (!activity.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            showToast(this@SettingFragment, "该设备不支持")
            return
        }
        // The dialog reports the chosen source back through onCameraClick or onGalleryClick.
        ImagePickerDialog(activity).let {
            it.listener = this
            it.display()
        }
    }

    override fun onVersionClick() {
        showRenameDialog()
    }

    /**
     * The host must be a FolderActivity; any other host makes this cast throw ClassCastException,
     * and the same holds in onUpgradeClick.
     */
    override fun onExpiredClick() {
        (activity as FolderActivity).showExpiresDialog()
    }

    override fun onUpgradeClick() {
        (activity as FolderActivity).showUpdateDialog()
    }


    /// === lifecycle ====
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflated with a null parent, so no layout params come from container; the view is also
        // kept in contentView.
        val view = inflater?.inflate(R.layout.fragment_setting, null)
        contentView = view

        // The cast throws if the layout has no setting_activity_listView. Each tap passes only its
        // row position to handleMenuItem.
        val list = contentView?.findViewById(R.id.setting_activity_listView) as ListView
        list.adapter = settingAdapter
        list.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                handleMenuItem(position)
            }
        }

        return contentView as View
    }

    // Positions of the rows in the settings list
    private fun handleMenuItem(itemPosition: Int) {
        // Positions are fixed indexes into the adapter's rows. Position 0, 1, 4 or 8, or any other
        // unlisted index, does nothing. Reordering the rows means changing these numbers: tapping
        // position 6, for example, leads to checkPhoneStatePermission and then initMeiqia.
        when (itemPosition) {
            // Unlike the password change at position 3, which is started without a result, this
            // one expects a result.
            2 -> {
                // The result returns under AccountActivity.REQUEST_CODE_CHANGE_INFO.
                startActivityForResult(ChangeInfoActivity.createIntent(activity, AccountInfoType.EMAIL.value), AccountActivity.REQUEST_CODE_CHANGE_INFO, null)
            }
            3 -> {
                startActivity(ChangeInfoActivity.createIntent(activity, AccountInfoType.PASSWORD.value))
            }
            5 -> {
                startActivity(Intent(activity, NotificationActivity::class.java))
            }
            6 -> {
                checkPhoneStatePermission()
            }
            7 -> {
                startActivity(Intent(activity, AboutActivity::class.java))
            }
            9 -> {
                logout()
            }
            else -> {
            }
        }
    }

    /**
     * Results other than RESULT_OK are ignored. Camera and gallery results start the avatar
     * upload, and REQUEST_REFRESH only redraws the list.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CAMERA) {
                onCameraResult()
            } else if (requestCode == REQUEST_GALLERY) {
                onGalleryResult(data)
            } else if (requestCode == REQUEST_REFRESH && resultCode == AppCompatActivity.RESULT_OK) {
                settingAdapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Only the first grant result is checked, so each request here carries a single permission.
     * Phone state leads to initMeiqia, and the DocumentActivity camera and gallery codes reopen
     * the camera or gallery. Any other code goes to the base class.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == PERMISSION_PHONE_STATE) {
            if (grantResults.first() == PackageManager.PERMISSION_GRANTED) {
                initMeiqia()
            } else {
                showToast(this@SettingFragment, "无权限使用，请打开读取手机状态权限")
            }
        } else if (requestCode == DocumentActivity.PERMISSION_CAMERA) {
            if (grantResults.first() == PackageManager.PERMISSION_GRANTED) {
                openCamera()
            } else {
                showToast(this@SettingFragment, "无权限使用相机，请打开访问相机权限")
            }
        } else if (requestCode == DocumentActivity.PERMISSION_GALLERY) {
            if (grantResults.first() == PackageManager.PERMISSION_GRANTED) {
                openGallery()
            } else {
                showToast(this@SettingFragment, "无权限使用相册，请打开访问相册权限")
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * Refreshes the user type label each time the fragment resumes and appends " |", so a type
     * "free" shows as "free |".
     */
    override fun onResume() {
        super.onResume()
        settingAdapter.setUserTypeText(AppSettings.getUserType() + " |")
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * ImageUploader calls this with the uploaded avatar link. The link is saved before the list is
     * invalidated so the redraw shows the new avatar, then "avatar" is posted on EventBus.
     */
    override fun onUploadFinished(link: String) {
        AppSettings.setAvatar(link)
        settingAdapter.notifyDataSetInvalidated()
        EventBus.getDefault().post("avatar")
    }

}
