/*
 * Holds nullable references to an invite row's title, subtitle, icon, action button and hint
 * views.
 */
package pelritec.shimo.Share.adapter

import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

class InviteViewHolder {
    var titleView: TextView? = null
    var subtitleView: TextView? = null
    var iconView: ImageView? = null
    var actionButton: Button? = null
    var hintView: TextView? = null
}
