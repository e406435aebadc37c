/*
 * Holds the four views of a contact row, kept in the row's tag for reuse.
 */
package pelritec.shimo.Share.adapter

import android.widget.ImageView
import android.widget.TextView

internal class SMContactViewHolder {
	var nameTextView: TextView? = null
	var emailTextView: TextView? = null
	var photoImageView: ImageView? = null
	var selectImageView: ImageView? = null
}
