/*
 * Two callbacks for a dialog's positive and negative choices.
 */
package pelritec.shimo.Core.view

interface DialogCallback {
    fun onPositive()
    fun onNegative()
}
