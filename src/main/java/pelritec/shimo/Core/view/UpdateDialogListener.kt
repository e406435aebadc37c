/*
 * Receives confirm and cancel clicks along with the dialog and its cancelable flag.
 */
package pelritec.shimo.Core.view

import android.app.AlertDialog

interface UpdateDialogListener {
    fun onConfirm(dialog: AlertDialog, cancelable: Boolean)
    fun onCancel(dialog: AlertDialog, cancelable: Boolean)
}
