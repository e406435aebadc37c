/*
 * Support Fragment base that forwards hidden changes, resume, pause and the user-visible hint to
 * VdsAgent, each right after the superclass call. It also provides the same permission helper as
 * BaseAppCompatActivity, except that requests are made through the fragment.
 */
package pelritec.shimo.shimowendang

import android.content.pm.PackageManager
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.view.View

import com.growingio.android.sdk.agent.VdsAgent
import com.growingio.android.sdk.instrumentation.Instrumented

@Instrumented
open class BaseFragment : Fragment() {
    /**
     * Null until a subclass assigns it.
     */
    public var contentView: View? = null

    // 申请尚未授予的权限，全部已授予时返回true
    public fun requestPermissionsIfNeeded(permissions:Array<String>,requestCode:Int): Boolean {
        var allGranted:Boolean = true
        var permissionList:ArrayList<String> = ArrayList<String>()
        permissions.map { permission ->
            if (ContextCompat.checkSelfPermission(activity,permission ) != PackageManager.PERMISSION_GRANTED) {
                allGranted = false
                permissionList.add(permission)
            }
        }
        if (permissionList.size > 0) {
            // Requested through the fragment, so the result reaches this fragment's
            // onRequestPermissionsResult.
            requestPermissions(permissionList.toTypedArray(),requestCode)
        }
        return allGranted
    }

    public override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        VdsAgent.onFragmentHiddenChanged(this, hidden)
    }

    public override fun onResume() {
        super.onResume()
        VdsAgent.onFragmentResume(this)
    }

    public override fun onPause() {
        super.onPause()
        VdsAgent.onFragmentPause(this)
    }

    public override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        VdsAgent.setFragmentUserVisibleHint(this, isVisibleToUser)
    }

}
