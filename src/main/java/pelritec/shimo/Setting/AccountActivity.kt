/*
 * Shows the signed-in user's email and offers buttons to change the email or the password. Both
 * buttons open ChangeInfoActivity with the matching AccountInfoType value. Only the email change
 * is started for a result under REQUEST_CODE_CHANGE_INFO, so that a RESULT_OK return re-reads the
 * stored email into the view. The password change needs no refresh and is started plainly.
 */
package pelritec.shimo.Setting

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.TextView
import pelritec.shimo.Core.hash.setCustomTitle
import pelritec.shimo.shimowendang.AppSettings
import pelritec.shimo.shimowendang.BaseAppCompatActivity
import pelritec.shimo.shimowendang.R
import com.growingio.android.sdk.agent.VdsAgent
import com.growingio.android.sdk.instrumentation.Instrumented

class AccountActivity : BaseAppCompatActivity(), View.OnClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.activity_account)
        setCustomTitle(this, "账号管理")
        // Fills the email before any change screen can return, reading it from AppSettings.
        this.refreshAccountInfo()
        this.findViewById(R.id.change_email_button).setOnClickListener(this)
        this.findViewById(R.id.change_password_button).setOnClickListener(this)
    }

    private fun refreshAccountInfo() {
        val emailView = this.findViewById(R.id.first_item_detail_text_view) as TextView
        emailView.setText(AppSettings.getUserEmail())
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // Only this request code is handled here, and only a RESULT_OK return refreshes the
            // email; cancelled returns leave the view unchanged.
            REQUEST_CODE_CHANGE_INFO -> {
                if (resultCode == AppCompatActivity.RESULT_OK) {
                    this.refreshAccountInfo()
                }
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    @Instrumented
    override fun onClick(v: View?) {
        VdsAgent.onClick(this, v)
        // Android passes the clicked view, but the parameter is nullable, so a null click is
        // ignored.
        if(v==null)
            return
        when (v.id) {
            R.id.change_email_button -> {
                val intent = ChangeInfoActivity.createIntent(this, AccountInfoType.EMAIL.value)
                // Started for a result so onActivityResult can refresh the shown email afterwards.
                startActivityForResult(intent, REQUEST_CODE_CHANGE_INFO, null)
            }

            R.id.change_password_button -> {
                val intent = ChangeInfoActivity.createIntent(this, AccountInfoType.PASSWORD.value)
                // The email view shows no password, so no result is awaited.
                startActivity(intent)
            }
        }
    }

    companion object {
        /**
         * JvmField exposes the request code as a plain static field to Java callers.
         */
        @JvmField
        val REQUEST_CODE_CHANGE_INFO = 100
    }

}
