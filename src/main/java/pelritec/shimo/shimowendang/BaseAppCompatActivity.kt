/*
 * AppCompat base activity that registers with the default EventBus for its lifetime and finishes
 * on both the "logout" and "exit" events, with no exception for any class name. Subclasses can
 * override onEventMainThread. The class also offers a connectivity check and a helper that
 * requests only the permissions not yet granted.
 */
package pelritec.shimo.shimowendang

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Bundle
import android.os.RemoteException
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity

import pelritec.shimo.Core.hash.Logger

import de.greenrobot.event.EventBus

open class BaseAppCompatActivity : AppCompatActivity() {

    public fun isNetworkAvailable(context:Context):Boolean{

        // If the system service is missing or is not a ConnectivityManager, the method logs
        // "Unavailable" and reports no network.
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: run {
            Logger.info("NetWorkState", "Unavailable")
            return false

        }

        val info: Array<NetworkInfo>? = connectivityManager.allNetworkInfo
        if(info !=null) {
            // Returns true at the first network in the CONNECTED state; a null array or no
            // connected network falls through to false, and nothing is logged in that case.
            for(i:Int in 0..info.size-1) {
                if(info[i].state == NetworkInfo.State.CONNECTED) {
                    Logger.info("NetWorkState", "Available")
                    return true
                }
            }
        }
        return false
    }

    // 申请尚未授予的权限，全部已授予时返回true
    public fun requestPermissionsIfNeeded(permissions:Array<String>,requestCode:Int): Boolean {
        var allGranted:Boolean = true
        var permissionList:ArrayList<String> = ArrayList<String>()
        // map is used only for its side effects here. For example, with CAMERA already granted and
        // a storage permission still missing, only the storage permission is requested and the
        // method returns false. The result comes back to the activity's
        // onRequestPermissionsResult.
        permissions.map { permission ->
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                allGranted = false
                permissionList.add(permission)
            }
        }
        if (permissionList.size > 0) {
            ActivityCompat.requestPermissions(this, permissionList.toTypedArray(),requestCode)
        }
        return allGranted
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState);
        if(!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if(EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().unregister(this)
        }
    }

    @Throws(RemoteException::class)
    public open fun onEventMainThread(event:Any) {
        if(event=="logout"){//退出
            this.finish()
        }else if(event=="exit"){//完全退出
            finish()
        }
    }

    override fun onResume() {
        super.onResume();
    }

    override fun onPause() {
        super.onPause();
    }
}
