/*
 * Drives an account screen built on a ViewFlipper with login, register, password-reset and
 * register-success pages; buttons and keyboard Done actions route through onClick and
 * EditorActionListener to page switches or AccountApi requests. A successful email login runs
 * login, then saveLoginInfo (which stores the profile and remember-me token in AppSettings and
 * syncs cookies), then performLogin, which exchanges that token for access and refresh tokens and
 * closes the activity. Registration checks the password length, then shows the success page, whose
 * button logs in with the register fields. AppSettings is the shared state: onResume closes the
 * screen whenever it reports logged in, and a failed token exchange marks it logged out again.
 */
package pelritec.shimo.Userinfo

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.ViewFlipper

import pelritec.shimo.Core.api.AccountApi
import pelritec.shimo.Core.hash.Logger
import pelritec.shimo.Core.hash.getScreenHeightPx
import pelritec.shimo.Core.hash.showToast
import pelritec.shimo.Core.share.WeChatShare
import pelritec.shimo.Core.socket.HttpManager
import pelritec.shimo.Core.socket.UrlConfig
import pelritec.shimo.Document.ExternalWebActivity
import pelritec.shimo.shimowendang.AppSettings
import pelritec.shimo.shimowendang.BaseAppCompatActivity
import pelritec.shimo.shimowendang.R

import com.growingio.android.sdk.agent.VdsAgent
import com.growingio.android.sdk.instrumentation.Instrumented

import de.greenrobot.event.EventBus

import org.json.JSONObject

/**
 * Handles every click itself, so each registered button is told apart by view id in onClick.
 */
class UserLoginActivity : BaseAppCompatActivity(), View.OnClickListener {

    /**
     * All view fields are lazy and resolve on first access, so none may be touched before
     * setContentView in onCreate; the cast here throws if the id is absent from the current
     * layout.
     */
    private val loginRegisterViewFlipper: ViewFlipper by lazy { this@UserLoginActivity.findViewById(R.id.login_holder_view) as ViewFlipper }

    private val loginView: View by lazy { loginRegisterViewFlipper.findViewById(R.id.layout_login) }
    private val loginEmailEditText: EditText by lazy { loginView.findViewById<EditText>(R.id.login_email_edit_text) }
    private val loginPasswordEditText: EditText by lazy { loginView.findViewById<EditText>(R.id.login_password_edit_text) }

    private val registerView: View by lazy { loginRegisterViewFlipper.findViewById(R.id.layout_register) }
    private val registerEmailEditText: EditText by lazy { registerView.findViewById<EditText>(R.id.register_email_edit_text) }
    private val registerPasswordEditText: EditText by lazy { registerView.findViewById<EditText>(R.id.register_password_edit_text) }
    private val registerNicknameEditText: EditText by lazy { registerView.findViewById<EditText>(R.id.register_nickname_edit_text) }

    private val findPasswordView: View by lazy { loginRegisterViewFlipper.findViewById(R.id.layout_find_password) }
    private val findPasswordEditText: EditText by lazy { findPasswordView.findViewById<EditText>(R.id.find_password_edit_text) }

    private val registerSuccessView: View by lazy { loginRegisterViewFlipper.findViewById(R.id.layout_register_success) }

    private val wechatLoginTextView: TextView by lazy { this@UserLoginActivity.findViewById(R.id.wechate_login_text_view) as TextView }
    private val wechatLoginButton: Button by lazy { this@UserLoginActivity.findViewById(R.id.wechat_login_button) as Button }

    private var isLoginMode = true

    /**
     * The layout must be set before the prefill and listener steps, because they are the first
     * reads of the lazy view fields.
     */
    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_login)

        // Exceptions from the email prefill are only logged, so a bad or missing extra never stops
        // the screen from being built.
        try {
            val fillEmail = intent?.extras?.getString(FILL_EMAIL_EXTRA, null)
            loginEmailEditText.text.append(fillEmail)
        } catch (error: Exception) {
            Logger.error("excetion", error.message.toString() + " " + error.cause)
        }
        val params = findViewById(R.id.shimo_logo_image_view).layoutParams as LinearLayout.LayoutParams
        // Places the logo at 16% of screen height, e.g. a 1920 px screen gives 0.16 * 1920 =
        // 307.2, truncated to a 307 px top margin.
        params.topMargin = (0.16 * getScreenHeightPx(this@UserLoginActivity)).toInt()

        findViewById(R.id.wechat_login_button).setOnClickListener(this)
        loginView.findViewById<View>(R.id.to_forget_password_button).setOnClickListener(this)
        loginView.findViewById<View>(R.id.user_login_button).setOnClickListener(this)
        loginView.findViewById<View>(R.id.to_email_register_button).setOnClickListener(this)
        registerView.findViewById<View>(R.id.to_login_button).setOnClickListener(this)
        registerView.findViewById<View>(R.id.about_us_button).setOnClickListener(this)
        registerView.findViewById<View>(R.id.user_register_button).setOnClickListener(this)
        findPasswordView.findViewById<View>(R.id.cancel_find_button).setOnClickListener(this)
        findPasswordView.findViewById<View>(R.id.find_password_button).setOnClickListener(this)
        registerSuccessView.findViewById<View>(R.id.register_success_enter_app_button).setOnClickListener(this)

        // Each password-style field gets its own listener instance; the email and nickname fields
        // get none, so Done there does not submit.
        loginPasswordEditText.setOnEditorActionListener(EditorActionListener())
        findPasswordEditText.setOnEditorActionListener(EditorActionListener())
        registerPasswordEditText.setOnEditorActionListener(EditorActionListener())

    }

    /**
     * Clears the login inputs and hides the WeChat controls, then jumps straight to flipper child
     * 2 with a right-to-left slide.
     */
    private fun showFindPasswordPage() {
        loginEmailEditText.text.clear()
        loginPasswordEditText.text.clear()
        toggleLoginRegisterVisibility(false)
        loginRegisterViewFlipper?.setInAnimation(this@UserLoginActivity, R.anim.slide_in_from_right)
        loginRegisterViewFlipper?.setOutAnimation(this@UserLoginActivity, R.anim.slide_out_to_left)
        loginRegisterViewFlipper?.displayedChild = 2
    }

    /**
     * Returns from the reset page to child 0 and shows the WeChat controls again, sliding in the
     * opposite direction to showFindPasswordPage.
     */
    private fun showLoginPage() {
        findPasswordEditText.text.clear()
        toggleLoginRegisterVisibility(true)
        loginRegisterViewFlipper?.setInAnimation(this@UserLoginActivity, R.anim.slide_in_from_left)
        loginRegisterViewFlipper?.setOutAnimation(this@UserLoginActivity, R.anim.slide_out_to_right)
        loginRegisterViewFlipper?.displayedChild = 0
    }

    /**
     * Steps back one child relative to the current page, relabels the WeChat text for login and
     * clears all three register inputs.
     */
    private fun switchToLoginPage() {
        wechatLoginTextView.text = "微信登录"
        registerEmailEditText.text.clear()
        registerPasswordEditText.text.clear()
        registerNicknameEditText.text.clear()
        loginRegisterViewFlipper?.setInAnimation(this@UserLoginActivity, R.anim.slide_in_from_left)
        loginRegisterViewFlipper?.setOutAnimation(this@UserLoginActivity, R.anim.slide_out_to_right)
        loginRegisterViewFlipper?.showPrevious()
        isLoginMode = true
    }

    /**
     * Steps forward one child relative to the current page, so it reaches the register page only
     * when called from the login page; the login inputs are cleared first.
     */
    private fun switchToRegisterPage() {
        wechatLoginTextView.text = "微信注册"
        loginEmailEditText.text.clear()
        loginPasswordEditText.text.clear()
        loginRegisterViewFlipper?.setInAnimation(this@UserLoginActivity, R.anim.slide_in_from_right)
        loginRegisterViewFlipper?.setOutAnimation(this@UserLoginActivity, R.anim.slide_out_to_left)
        loginRegisterViewFlipper?.showNext()
        isLoginMode = false
    }

    /**
     * Second step of email login: trades the user id and remember-me token for OAuth-style tokens
     * and stores them in AppSettings before finishing with a fade.
     */
    private fun performLogin(userId: String?, rememberMeToken: String?) {
        AccountApi(this@UserLoginActivity).apply {
            setTitleRaw("登录中")
            successCallback = {
                val refreshTokenResult = JSONObject(it)
                with(AppSettings) {
                    setTokenType(refreshTokenResult.getString("token_type"))
                    setAccessToken(refreshTokenResult.getString("access_token"))
                    setRefreshToken(refreshTokenResult.getString("refresh_token"))
                    // Stores an absolute expiry as expires_in plus the current epoch milliseconds,
                    // e.g. expires_in 3600 at now 1,000,000 stores 1,003,600.
                    setExpiresIn(refreshTokenResult.getLong("expires_in") + System.currentTimeMillis())
                }
                finish()
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            }
            // Reverts the logged-in flag that saveLoginInfo already set, so onResume will not
            // close the screen after a failed exchange.
            failureCallback = { _, _ ->
                showError(null)
                AppSettings.let {
                    it.setLoggedIn(false)
                }
            }
            // A null id or token shows the generic error and sends no request.
            if (userId == null || rememberMeToken == null) {
                showError(null)
            } else {
                loginWithRememberToken(userId, rememberMeToken)
            }
        }
    }

    /**
     * Every getString and getJSONObject here throws JSONException if its key is missing, so the
     * response must carry all these fields and the nested cookies.data.rememberMeToken.
     */
    private fun saveLoginInfo(loginResult: JSONObject) {
        val userEmail = loginResult.getString("email")
        val userName = loginResult.getString("name")
        val userId = loginResult.getString("id")
        val rememberMeToken = loginResult.getJSONObject("cookies").getJSONObject("data").getString("rememberMeToken")
        with(AppSettings) {
            setAvatar(loginResult.getString("avatar"))
            setUserId(userId)
            setUserName(userName)
            setUserEmail(userEmail)
            setNamepy(loginResult.getString("name_pinyin"))
            setStatus(loginResult.getString("status"))
            setRememberMeToken(rememberMeToken)
            setLoggedIn(true)
        }
        Logger.info("login info", "set login info")
        // Cookies are synced before performLogin sends the token exchange.
        HttpManager.syncCookies()
        performLogin(userId, rememberMeToken)
    }

    /**
     * With isOneClickAfterRegister true, the credentials come from the register fields, which stay
     * filled after a successful registration because showRegisterSuccess does not clear them.
     */
    private fun login(isOneClickAfterRegister: Boolean) {
        AccountApi(this@UserLoginActivity).apply {
            setTitleRaw("登录中")
            successCallback = {
                val loginResult = JSONObject(it).getJSONObject("data")
                when (loginResult.getInt("error")) {
                    0 -> {
                        saveLoginInfo(loginResult)
                    }
                    else -> {
                        val errorObject = loginResult.getJSONObject("errors")
                        val errorMessage: String? = when {
                            errorObject.has("email") -> errorObject.getJSONObject("email").getString("msg")
                            errorObject.has("password") -> errorObject.getJSONObject("password").getString("msg")
                            else -> null
                        }
                        showError(errorMessage)
                    }
                }
            }
            failureCallback = { _, _ -> showError(null) }
            when (isOneClickAfterRegister) {
                true -> login(registerEmailEditText.text.toString(), registerPasswordEditText.text.toString())
                false -> login(loginEmailEditText.text.toString(), loginPasswordEditText.text.toString())
            }
        }
    }

    /**
     * Shows the given text as a toast, or the generic request-error string when it is null; other
     * callers also use it for success notices.
     */
    private fun showError(error: String?) {
        if (error == null) {
            showToast(this@UserLoginActivity, getString(R.string.user_request_error_string))
        } else {
            showToast(this@UserLoginActivity, error)
        }
    }

    private fun toggleLoginRegisterVisibility(isVisible: Boolean) {
        // INVISIBLE rather than GONE keeps the space of the WeChat controls, so the layout does
        // not shift between pages.
        wechatLoginTextView.visibility = if (isVisible) View.VISIBLE else View.INVISIBLE
        wechatLoginButton.visibility = if (isVisible) View.VISIBLE else View.INVISIBLE
    }

    private fun startWechatLogin() {
        WeChatShare.getInstance().loginWithWeChat()
    }

    /**
     * The local result handler captures nothing, but it only runs from this method's success
     * callback.
     */
    private fun submitRegister() {
        val userEmail = registerEmailEditText.text.toString()
        val name = registerNicknameEditText.text.toString()
        val password = registerPasswordEditText.text.toString()

        fun handleRegisterResult(result: JSONObject) {
            val resultData = result.getJSONObject("data")
            when (resultData.getInt("error")) {
                0 -> {
                    showRegisterSuccess()
                }
                else -> {
                    val errorObject = resultData.getJSONObject("errors")
                    // Field errors are checked in the order email, pre_name, name, and only the
                    // first one found is shown; none found gives the generic error.
                    val errorMessage: String? = when {
                        errorObject.has("email") -> errorObject.getJSONObject("email").getString("msg")
                        errorObject.has("pre_name") -> errorObject.getJSONObject("pre_name").getString("msg")
                        errorObject.has("name") -> errorObject.getJSONObject("name").getString("msg")
                        else -> null
                    }
                    showError(errorMessage)
                }
            }
        }

        // The inclusive range means 6 and 20 characters are sent and 5 or 21 get the length toast,
        // with no request made.
        if (password.length >= 6 && password.length <= 20) {
            AccountApi(this@UserLoginActivity).apply {
                setTitleRaw("提交中")
                successCallback = { handleRegisterResult(JSONObject(it)) }
                failureCallback = { _, _ -> showError(null) }
                register(name, userEmail, password)
            }
        } else {
            showToast(this@UserLoginActivity, "请保持密码长度在6 ~ 20位")
        }
    }

    /**
     * Hides the WeChat controls and the logo and jumps to flipper child 3, whose button triggers
     * login(true).
     */
    private fun showRegisterSuccess() {
        toggleLoginRegisterVisibility(false)
        findViewById(R.id.shimo_logo_image_view).visibility = View.INVISIBLE
        loginRegisterViewFlipper?.displayedChild = 3
    }

    /**
     * Unlike the other requests, no failureCallback is set here, so a failed request shows no
     * error from this class.
     */
    private fun requestPasswordReset() {
        val userEmail = findPasswordEditText.text.toString()

        fun handleRequestPasswordResetResult(result: JSONObject) {
            val resultData = result.getJSONObject("data")
            when (resultData.getInt("error")) {
                0 -> {
                    // The success notice reuses showError, which toasts any non-null text.
                    val notice = "找回密码邮件已发送至邮箱: $userEmail"
                    showError(notice)
                }
                else -> {
                    val errorObject = resultData.getJSONObject("errors")
                    // Any error response is expected to hold an email entry; without one
                    // getJSONObject throws.
                    val errorMessage = errorObject.getJSONObject("email").getString("msg")
                    showError(errorMessage)
                }
            }
        }

        AccountApi(this@UserLoginActivity).apply {
            setTitleRaw("提交中")
            successCallback = { handleRequestPasswordResetResult(JSONObject(it)) }
            requestPasswordReset(userEmail)
        }
    }

    @Instrumented
    override fun onClick(v: View?) {
        // The click is reported to VdsAgent before dispatch, and ids not listed fall through to
        // the empty branch.
        VdsAgent.onClick(this, v)
        when (v?.id) {
            R.id.wechat_login_button -> {
                startWechatLogin()
            }
            R.id.user_login_button -> login(false)
            R.id.user_register_button -> submitRegister()
            R.id.to_forget_password_button -> showFindPasswordPage()
            R.id.to_email_register_button -> switchToRegisterPage()
            R.id.to_login_button -> switchToLoginPage()
            R.id.cancel_find_button -> showLoginPage()
            R.id.find_password_button -> requestPasswordReset()
            // Registered users log in here with the credentials they just registered.
            R.id.register_success_enter_app_button -> login(true)
            R.id.about_us_button -> {
                // Opens the terms page at the default base URL plus /agreement in
                // ExternalWebActivity.
                startActivity(ExternalWebActivity.createIntent(this@UserLoginActivity, "服务条款", "${UrlConfig.getDefaultBaseUrl()}/agreement"))
            }
            else -> {
            }
        }
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        // On back an "exit" event is posted and true is returned, so the
        // default back handling does not run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            EventBus.getDefault().post("exit")
            return true
        }
        return super.onKeyUp(keyCode, event)
    }

    @Instrumented
    protected override fun onNewIntent(intent: Intent?) {
        VdsAgent.onNewIntent(this, intent)
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent calls see the new one, though the email
        // prefill is read only once, in onCreate.
        setIntent(intent)
    }

    protected override fun onResume() {
        super.onResume()
        // Keeps the soft keyboard hidden when the window gains focus.
        this.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        val loggedIn = AppSettings.isLoggedIn()
        // Closes the screen on every resume while AppSettings reports logged in, including right
        // after saveLoginInfo sets the flag.
        if (loggedIn) finish()

    }

    protected override fun onStart() {
        super.onStart()
    }

    inner class EditorActionListener : TextView.OnEditorActionListener {
        /**
         * Consumes only the Done action on a non-null view, which it routes by field id; other
         * actions return false so default editor handling still runs.
         */
        override fun onEditorAction(textView: TextView?, actionId: Int, event: KeyEvent?): Boolean {
            //点击回车监听
            Logger.info("dispatchKeyEvent", "$ event = " + event + " id = " + actionId)
            if (actionId == EditorInfo.IME_ACTION_DONE && textView != null) {
                when (textView.id) {
                    R.id.login_password_edit_text -> login(false)
                    R.id.register_password_edit_text -> submitRegister()
                    R.id.find_password_edit_text -> requestPasswordReset()
                }
                return true
            }
            return false
        }
    }

    companion object {
        /**
         * Intent extra key whose string value, read in onCreate, is appended to the login email
         * field.
         */
        @JvmField
        val FILL_EMAIL_EXTRA = "fill.email"
        /**
         * The saved access token the home screen passes when it sends the user back to log in.
         */
        const val PARAM_TOKEN = "param.token"
    }

}
