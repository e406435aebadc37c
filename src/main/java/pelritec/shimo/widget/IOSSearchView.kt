/*
 * An EditText forced to one line after construction, overriding any layout attribute that says
 * otherwise.
 */
package pelritec.shimo.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.EditText

/**
 * One-line search box; listeners added with addTextChangedListener see every change of the text.
 */
class IOSSearchView(context: Context, attrs: AttributeSet?) : EditText(context, attrs) {
    init {
        setSingleLine()
    }
}
