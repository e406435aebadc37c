/*
 * Holds a drawer menu row's title, icon and container views. Each is looked up lazily on first
 * access and then reused for every later bind.
 */
package pelritec.shimo.Home

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import pelritec.shimo.shimowendang.R

class MenuViewHolder(view:View):RecyclerView.ViewHolder(view){
    val menuTitle by lazy { view.findViewById<TextView>(R.id.menu_title)}
    val menuIcon by lazy { view.findViewById<ImageView>(R.id.menu_icon_image_view) }
    val parent by lazy { view.findViewById<LinearLayout>(R.id.ll_parent) }

}
