/*
 * Holds the row views that ShareContactAdapter looks up once per inflated row and caches in the
 * row's tag.
 */
package pelritec.shimo.Share.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView

class ContactViewHolder {
    var nameView: TextView? = null
    var emailView: TextView? = null
    var photoView: ImageView? = null
    var selectView: ImageView? = null
    var lineView: View? = null
    var parentView: View? = null
}
