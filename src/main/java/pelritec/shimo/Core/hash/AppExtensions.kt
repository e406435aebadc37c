/*
 * Top-level helpers for device identity, action bar setup, the soft keyboard, service lookup,
 * toasts, version info, edition checks and Wi-Fi state. Each function reads system services or
 * package info from the context it is given. None keeps state, except the file-private Toast
 * shared by the String toast overloads. setCustomTitle relies on configureActionBar, and it must
 * run after the activity's layout is set, because it looks up the toolbar by id.
 */
package pelritec.shimo.Core.hash

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.provider.Settings
import android.support.v4.app.Fragment
import android.support.v7.app.ActionBar
import android.support.v7.widget.Toolbar
import android.telephony.TelephonyManager
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast

import pelritec.shimo.Core.model.AppConstants
import pelritec.shimo.shimowendang.AppSettings
import pelritec.shimo.shimowendang.BaseAppCompatActivity
import pelritec.shimo.shimowendang.R

import java.util.UUID

/**
 * Try to describe this device uniquely.
 * @return hash string of a device
 */
fun getDeviceUuid(context: Context) : String = run {
    // Concatenating with "" turns a null id into the text "null", so hashCode() below never sees
    // null. From Android 10 the phone ids throw SecurityException for apps; they then count as null.
    val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    val deviceId: String = "" + try { tm.deviceId } catch (e: SecurityException) { null }
    val simSn: String = "" + try { tm.simSerialNumber } catch (e: SecurityException) { null }
    val androidId: String = "" + Settings.Secure.getString(context.contentResolver,
            Settings.Secure.ANDROID_ID)
    // The high 64 bits come from the ANDROID_ID hash; the low 64 come from the device id hash
    // shifted left 32 and OR-ed with the SIM serial hash.
    val deviceUuid = UUID(androidId.hashCode().toLong(),
            deviceId.hashCode().toLong() shl 32
                    or simSn.hashCode().toLong())
    // For example, the same ANDROID_ID, device id and SIM serial give the same string on every
    // call. The value therefore stays stable until one of them changes.
    deviceUuid.toString()
}


/**
 * One Toast is shared by the String overloads, so a new message replaces the text already shown
 * instead of queueing another toast.
 */
private var toast: Toast? = null

/**
 * Hides home, title and logo and turns on the custom view, so the bar shows only what
 * setCustomView supplies. Does nothing if the activity has no support action bar yet.
 */
fun configureActionBar(activity: BaseAppCompatActivity) {
    activity.supportActionBar?.setDisplayHomeAsUpEnabled(false)
    activity.supportActionBar?.setDisplayShowHomeEnabled(false)
    activity.supportActionBar?.setDisplayShowTitleEnabled(false)
    activity.supportActionBar?.setDisplayUseLogoEnabled(false)
    activity.supportActionBar?.setHomeButtonEnabled(false)
    activity.supportActionBar?.setDisplayShowCustomEnabled(true)
}


/**
 * The activity layout must contain R.id.custom_tool_bar as a Toolbar, or the cast throws.
 */
fun setCustomTitle(activity: BaseAppCompatActivity, title: String) {
    val toolbar = activity.findViewById(R.id.custom_tool_bar)
    activity.setSupportActionBar(toolbar as Toolbar)
    // This must follow setSupportActionBar: supportActionBar is null before that, and the ?. calls
    // would then do nothing.
    configureActionBar(activity)
    // The title layout is inflated with no parent, so its size comes only from the params passed
    // to setCustomView.
    val actionBarLayout = activity.layoutInflater.inflate(R.layout.layout_title_bar, null)
    val params = ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
            ActionBar.LayoutParams.MATCH_PARENT)
    // layout_title_bar must contain activity_title_text_view and back_button; if either id is
    // missing, the lookup gives null and the next call on it throws.
    val titleView = actionBarLayout.findViewById<TextView>(R.id.activity_title_text_view)
    titleView.text = title
    actionBarLayout.findViewById<View>(R.id.back_button)
            .setOnClickListener { activity.finish() }
    activity.supportActionBar?.setCustomView(actionBarLayout, params)
}

/**
 * Only the window token of v is used, so any view attached to the same window will do.
 */
fun hideKeyboard(activity: Activity, v: View) {
    val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.hideSoftInputFromWindow(v.windowToken, 0) //强制隐藏键盘
}

/**
 * True while the input method is attached to a view of this window.
 */
fun isKeyboardShown(activity: Activity): Boolean {
    val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    return imm.isAcceptingText
}

/**
 * serviceName is matched against the class names of running services. On newer Android versions,
 * getRunningServices returns only the caller's own services.
 */
fun isServiceRunning(context: Context, serviceName: String): Boolean {
    val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    // Only the first 100 running services are checked. The match is a substring of the class name,
    // so a short name can match other services.
    val runningService = activityManager.getRunningServices(100)
    val index = runningService.indexOfFirst {
        // Each running service name is logged during the search, up to and including the first
        // match.
        Logger.info("runnig service", it.service.className)
        it.service.className.contains(serviceName)
    }
    Logger.info("is ${serviceName} Service Running", (index != -1).toString())
    return index != -1
}

/**
 * This overload makes a new Toast each time and leaves the shared one alone, so the two can
 * overlap on screen.
 */
fun showToast(context: Context, resId: Int) {
    Toast.makeText(context, resId, Toast.LENGTH_SHORT).show()
}

fun showToast(context: Context, content: String) {
    // An empty string shows nothing; the Fragment overload has no such check.
    if (content.isNotEmpty()) {
        if (toast == null) {
            // Created from the application context, so the shared Toast does not hold on to an
            // activity.
            toast = Toast.makeText(context.applicationContext, content, Toast.LENGTH_SHORT)
        } else {
            toast!!.setText(content)
        }
        toast!!.show()
    }
}

fun showToast(fragment: Fragment, content: String) {
    // Same reuse as the Context overload. fragment.activity must be non-null here, so the fragment
    // must be attached.
    if (toast == null) {
        toast = Toast.makeText(fragment.activity.applicationContext, content, Toast.LENGTH_SHORT)
    } else {
        toast!!.setText(content)
    }
    toast!!.show()
}

fun showKeyboard(activity: Activity, v: View) {
    // Focus is requested first so the keyboard opens for this view.
    v.requestFocus()
    val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    // SHOW_FORCED asks for the keyboard to stay open until it is explicitly closed.
    imm.showSoftInput(v, InputMethodManager.SHOW_FORCED)
}

/**
 * Check whether running in development.
 * @return true for development
 */
fun isDevelopmentEnv(context: Context): Boolean {
    // The context is unused; this is true for the trial and enterprise edition labels.
    return AppSettings.getUserType() == AppConstants.editionLabelTrial ||
            AppSettings.getUserType() == AppConstants.editionLabelEnterprise
}

/**
 * 获取当前版本的版本号
 */
fun getVersionCode(ctx: Context): Int {
    // Stays 0 if the package cannot be found.
    var versionCode = 0
    val pm = ctx.packageManager
    try {
        // Flags 0: only the basic package info is needed for the version fields.
        val pi = pm.getPackageInfo(ctx.packageName, 0)
        versionCode = pi.versionCode
    } catch (e: PackageManager.NameNotFoundException) {
    }

    return versionCode
}

/**
 * 获取当前版本的版本名称
 */
fun getVersionName(ctx: Context): String {
    // Stays "0.0.0" if the package cannot be found.
    var versionName = "0.0.0"
    val pm = ctx.packageManager
    try {
        val pi = pm.getPackageInfo(ctx.packageName, 0)
        versionName = pi.versionName
    } catch (e: PackageManager.NameNotFoundException) {
    }

    return versionName
}

/**
 * Check if wifi is connected.
 * @param ctx context, must not null.
 * @return true if yes, else no
 */
fun isWifiConnected(ctx: Context): Boolean {
    val connectivityManager = ctx
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val activeNetInfo = connectivityManager.activeNetworkInfo
    // No active network gives false. Only TYPE_WIFI counts, so any other network type also gives
    // false.
    if (activeNetInfo != null) {
        if (activeNetInfo.type == ConnectivityManager.TYPE_WIFI) {
            return true
        }
    }
    return false
}
