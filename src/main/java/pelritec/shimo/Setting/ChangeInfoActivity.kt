/*
 * Lets the user change either their email or their password, with the mode picked by an integer
 * extra that createIntent stores under extraKey. onCreate reads that extra into changeType, builds
 * the custom action bar and sets the two fields' hints for that mode, and finishes the screen for
 * any other value. The save button and the keyboard's done action both go through submitChange,
 * which sends the two field values to AccountApi and reacts to the reply with a toast. The first
 * field always holds the current password, and the second holds the new email or the new password.
 */
package pelritec.shimo.Setting

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.ActionBar
import android.support.v7.widget.Toolbar
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import pelritec.shimo.Core.api.AccountApi
import pelritec.shimo.Core.hash.Logger
import pelritec.shimo.Core.hash.configureActionBar
import pelritec.shimo.Core.hash.showToast
import pelritec.shimo.shimowendang.BaseAppCompatActivity
import pelritec.shimo.shimowendang.R

import org.json.JSONObject

class ChangeInfoActivity : BaseAppCompatActivity() {
    companion object {
        private var changeInfoExtraKey = "change.info"
        val extraKey: String
            get() = changeInfoExtraKey

        /**
         * The type should be an AccountInfoType value, since onCreate closes the activity for any
         * other number.
         */
        fun createIntent(ctx: Context, type: Int): Intent {
            val intent = Intent(ctx, ChangeInfoActivity::class.java)
            intent.putExtra(extraKey, type)
            return intent
        }
    }

    private var changeType: Int = 0;
    private val emailTitle = "邮箱设置"
    private val passwordTitle = "密码设置"
    private val emailHints = arrayOf("请输入当前密码", "新的邮箱")
    private val passwordHints = arrayOf("请输入当前密码", "新的密码")

    private val firstEditView by lazy { findViewById(R.id.first_edit_text) as EditText }
    private val secondEditView by lazy { findViewById(R.id.second_edit_text) as EditText }

    /**
     * Dispatches on the changeType that onCreate set; any other value sends nothing.
     */
    private fun submitChange(): Unit {
        when (changeType) {
            AccountInfoType.EMAIL.value -> submitEmail()
            AccountInfoType.PASSWORD.value -> submitPassword()
        }
    }

    /**
     * Email is checked before password, so with both fields empty only the email toast shows; any
     * non-empty text passes, with no format check here.
     */
    private fun submitEmail(): Unit {
        val email = secondEditView.text.toString()
        if (email.length <= 0) {
            showToast(this, "邮箱不能为空")
            return
        }
        val password = firstEditView.text.toString()
        if (password.length <= 0) {
            showToast(this, "密码不能为空")
            return
        }

        val api = AccountApi(this)
        api.setTitleRaw("提交中")
        // A reply whose data object has no "error" key counts as success, and RESULT_OK tells the
        // caller the request went through.
        api.successCallback = { response ->
            val result = JSONObject(response)
            val json = result.getJSONObject("data")
            if (!json.has("error")) {
                showToast(this, "验证链接已发送至邮箱：" + email)
                setResult(RESULT_OK)
                finish()
            } else {
                // The generic message stays unless errors holds an email or password entry; when
                // both are present, the email message wins.
                var error = "更改邮箱失败"
                if (json.has("errors")) {
                    val errors = json.getJSONObject("errors")
                    if (errors.has("email")) {
                        error = errors.getJSONObject("email").getString("msg")
                    } else if (errors.has("password")) {
                        error = errors.getJSONObject("password").getString("msg")
                    }
                }
                showToast(this, error)
            }
        }
        api.failureCallback = { response, status ->
            showToast(this, "更改邮箱失败")
        }
        // Current password goes first and the new email second.
        api.changeEmail(password, email)
    }

    private fun submitPassword(): Unit {
        val currentPassword = firstEditView.text.toString()
        val newPassword = secondEditView.text.toString()

        // Both passwords must be 6 to 20 characters inclusive, so a 5- or 21-character entry in
        // either field stops the request before any network call.
        if (currentPassword.length < 6 || currentPassword.length > 20 || newPassword.length < 6 || newPassword.length > 20) {
            showToast(this, "请保持密码长度在6 ~ 20位")
            return
        }

        val api = AccountApi(this)
        api.setTitleRaw("提交中")
        api.successCallback = { response ->
            val data = JSONObject(response).getJSONObject("data")
            if (data.getInt("error") == 1) {
                showToast(this, "更改密码失败")
            } else {
                showToast(this, "密码已修改")
                finish()
            }
            Logger.info("new password", "  success")
        }
        api.failureCallback = { response, status ->
            Logger.info("new password", "  failed")
            showToast(this, "更改密码失败")
        }
        // The new password goes first and the current password second.
        api.changePassword(newPassword, currentPassword)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_info)
        val toolbar = findViewById(R.id.custom_tool_bar) as Toolbar
        setSupportActionBar(toolbar)
        configureActionBar(this)

        val inflater = layoutInflater
        val view = inflater.inflate(R.layout.layout_right_button_bar, null)
        val layoutParams =
                ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT)

        val titleTextView = view.findViewById<TextView>(R.id.activity_title_text_view)
        val backButton = view.findViewById<View>(R.id.back_button)
        backButton.setOnClickListener { finish() }
        val rightButton = view.findViewById<Button>(R.id.tool_right_button)
        rightButton.text = "保存"
        rightButton.setOnClickListener { submitChange() }

        supportActionBar?.setCustomView(view, layoutParams)

        // changeType has to be set here, before the when below, because submitChange reads it
        // later when the user saves.
        changeType = intent.extras.getInt(extraKey)
        Logger.info("change info type", intent.extras.getInt(extraKey).toString())
        when (changeType) {
            AccountInfoType.EMAIL.value -> {
                titleTextView.text = emailTitle;
                firstEditView.hint = emailHints[0]
                secondEditView.hint = emailHints[1]
                // Only email mode changes the input type; password mode keeps whatever the layout
                // defines.
                secondEditView.inputType = EditorInfo.TYPE_CLASS_TEXT or EditorInfo.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            }
            AccountInfoType.PASSWORD.value -> {
                titleTextView.text = passwordTitle
                firstEditView.hint = passwordHints[0]
                secondEditView.hint = passwordHints[1]
            }
            else -> {
                Logger.info("error change info type", "should be email or password")
                finish()
            }
        }
        firstEditView.isFocusable = true
        // Submitting from the keyboard's "done" action
        secondEditView.setOnEditorActionListener { v, actionId, event ->
            Logger.info("dispatchKeyEvent", "$ event = " + event + " id = " + actionId);
            // Returning true consumes the done action; other actions return false, so the default
            // handling still runs.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                submitChange()
                true
            } else {
                false
            }
        }
    }
}
