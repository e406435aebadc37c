/*
 * Drawer listener that runs an optional callback each time the drawer finishes closing.
 */
package pelritec.shimo.Home

import android.support.v4.widget.DrawerLayout
import android.view.View

/**
 * 抽屉关闭监听器
 */
internal class DrawerCloseListener : DrawerLayout.SimpleDrawerListener() {
    var callback:(() -> Unit)? = null
    override fun onDrawerClosed(drawerView: View?) {
        callback?.invoke()
    }
}
