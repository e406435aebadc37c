/*
 * Shows two notification toggles: push, stored on the device through AppSettings, and comment
 * email, stored on the server. onCreate starts the server fetch and then wires the push checkbox
 * from local settings. The email checkbox gets its state and listener, and becomes visible, only
 * when the fetch succeeds. Each later email toggle sends its own request behind a loading message.
 */
package pelritec.shimo.Setting

import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton

import pelritec.shimo.Core.view.Hud
import pelritec.shimo.Core.api.AccountApi
import pelritec.shimo.Core.hash.setCustomTitle
import pelritec.shimo.Core.hash.showToast
import pelritec.shimo.shimowendang.AppSettings
import pelritec.shimo.shimowendang.BaseAppCompatActivity
import pelritec.shimo.shimowendang.R

import org.json.JSONObject

class NotificationActivity : BaseAppCompatActivity() {
    /**
     * One shared listener writes each push toggle straight to AppSettings, with no network call.
     */
    private object PushSwitchListener : CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
            AppSettings.setPushOpen(isChecked)
        }
    }

    val pushSwitch by lazy { findViewById(R.id.push_notification_switch) as CheckBox }
    val emailSwitch by lazy { findViewById(R.id.email_notification_switch) as CheckBox }

    val loading by lazy { Hud(this) }

    private fun loadSettings(): Unit {
        val api = AccountApi(this)
        api.successCallback = { response ->
            val json = JSONObject(response).getJSONObject("data")
            val commentSetting = json.getString("comment")
            val commentOff = commentSetting == "off"

            emailSwitch.visibility = View.VISIBLE
            emailSwitch.isChecked = !commentOff
            emailSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
                loading.showMessage("提交中")
                val api = AccountApi(this)
                // The loading message is dismissed on both success and failure, but a failed
                // request does not revert the checkbox.
                api.successCallback = { response -> loading.dismiss() }
                api.failureCallback = { response, status ->
                    showToast(this, "设置失败")
                    loading.dismiss()
                }
                api.setCommentSubscription(isChecked)
            }
        }
        api.fetchNotificationState()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification)
        setCustomTitle(this, "通知设置")

        loadSettings()
        // The listener is attached before isChecked is set, so any callback this fires only writes
        // back the value just read from AppSettings.
        pushSwitch.setOnCheckedChangeListener(PushSwitchListener)
        pushSwitch.isChecked = AppSettings.isPushOpen()
    }
}
