/*
 * Links an external account, identified by the union id passed in the launching intent, to an
 * email and password account. The typed email and password go in a POST to /login together with
 * the union id. A reply that parseResultFrom accepts has its profile and remember-me token stored
 * in AppSettings and cookies synced. A second request then trades that token for access and
 * refresh tokens, and only its success posts BindSuccessEvent and finishes the activity. A
 * ViewFlipper swaps between the login panel and a password-reset panel that sends its own request.
 */
package pelritec.shimo.Userinfo

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ViewFlipper
import pelritec.shimo.Core.api.AccountApi
import pelritec.shimo.Core.api.BaseApiClient
import pelritec.shimo.Core.hash.Logger
import pelritec.shimo.Core.hash.showToast
import pelritec.shimo.Core.socket.HttpManager
import pelritec.shimo.Home.RequestResult
import pelritec.shimo.shimowendang.AppSettings
import pelritec.shimo.shimowendang.R
import com.loopj.android.http.RequestParams
import de.greenrobot.event.EventBus
import org.json.JSONObject

class BindAccountActivity :  AppCompatActivity(), View.OnClickListener {

	private var nickName = ""
	private var avatarUrl = ""
	/**
	 * Sent as union_id with the login request; it is filled from the intent extras in onCreate.
	 */
	private var unionId = ""
	/**
	 * These lazy views resolve on first use, so none may be touched before setContentView runs in
	 * onCreate.
	 */
	val back: ImageView by lazy { findViewById(R.id.bind_account_back) as ImageView }
	private val bindAccount: Button by lazy { findViewById(R.id.bind_account_user_login_button) as Button }
	private val forget: Button by lazy { findViewById(R.id.bind_account_forget_password_button) as Button }
	private val bindEmailEditText: EditText by lazy { findViewById(R.id.bind_account_login_email_edit_text) as EditText }
	private val bindPasswordEditText: EditText by lazy { findViewById(R.id.bind_account_login_password_edit_text) as EditText }
	private val loginRegisterViewFlipper: ViewFlipper by lazy { findViewById(R.id.bind_account_login_holder_view) as ViewFlipper }
	private val loginView: View by lazy { loginRegisterViewFlipper.findViewById(R.id.layout_bind_login) }
	private val findPasswordView: View by lazy { loginRegisterViewFlipper.findViewById(R.id.layout_bind_find_password) }
	private val findPasswordEditText: EditText by lazy { findPasswordView.findViewById<EditText>(R.id.bind_account_find_password_edit_text) }

	companion object {
		const val TAG = "bind.account.activity"
		/**
		 * The three extra keys written here are the ones onCreate reads back, so renaming one
		 * means renaming both.
		 */
		fun createIntent(context: Context, nickName: String, avatarUrl: String, unionId: String): Intent {
			val intent = Intent(context, BindAccountActivity::class.java)
			val bundle = Bundle()
			bundle.putString("unionId", unionId)
			bundle.putString("nickName", nickName)
			bundle.putString("avatarUrl", avatarUrl)
			intent.putExtras(bundle)
			return intent
		}
	}

	//解析登录回调code码
	private fun parseResultFrom(response: JSONObject): RequestResult {
		// A reply fails if its code is 1 or its data.error is 1; any other values pass. For
		// example, code 0 with data.error 0 gives SUCCESS, while code 0 with data.error 1 gives
		// FAILED. A reply lacking data or error throws JSONException.
		if (response.getInt("code") == 1) return RequestResult.FAILED
		val data = response.getJSONObject("data")
		if (data.getInt("error") == 1) return RequestResult.FAILED
		return RequestResult.SUCCESS
	}

	private fun logRequestFailed(type: RequestResult) {
		// Logs under the tag of CreateAccountActivity, not under this class's TAG.
		Logger.info(CreateAccountActivity.TAG, "requestFileFailed,type:" + type)
	}

	//登录处理
	private fun loginWithCredentials(userId: String?, rememberMeToken: String?) {
		val request = AccountApi(this)
		request.setTitleRaw("登录中")
		// On success the four token fields are stored, the bind is announced on the default
		// EventBus, and the activity closes with a fade.
		request.successCallback = {
			val dataObject = JSONObject(it)
			AppSettings.setTokenType(dataObject.getString("token_type"))
			AppSettings.setAccessToken(dataObject.getString("access_token"))
			AppSettings.setRefreshToken(dataObject.getString("refresh_token"))
			AppSettings.setExpiresIn(System.currentTimeMillis() + dataObject.getLong("expires_in"))
			EventBus.getDefault().post(BindSuccessEvent(true))
			finish()
			overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
		}
		// Any failure of the token request shows the generic error and clears the logged-in flag
		// that saveLoginInfo set.
		request.failureCallback = { content, error ->
			showToast(null)
			AppSettings.setLoggedIn(false)
		}
		// If the user id or the token is null, no request is made and only the generic error is
		// shown.
		if (userId != null && rememberMeToken != null) {
			request.loginWithRememberToken(userId, rememberMeToken)
		} else {
			showToast(null)
		}
	}

	private fun showToast(message: String?) {
		// A null message falls back to the generic request error string. Calls that pass a context
		// go to the imported helper instead of this one.
		if (message == null) {
			showToast(this, getString(R.string.user_request_error_string))
		} else {
			showToast(this, message)
		}
	}

	private fun extractLoginData(response: JSONObject) {
		val data = response.getJSONObject("data")
		// the login data carries the remember-me token, so it is not written to the log
		Logger.info(TAG, "dataArray received")
		this.saveLoginInfo(data)
	}

	private fun saveLoginInfo(loginData: JSONObject) {
		// Every read uses getString or getJSONObject, so a missing key throws. rememberMeToken,
		// email, name and id are read before anything is stored. avatar, name_pinyin and status
		// are read while storing, so if one of them is missing, the settings before it are already
		// written.
		val rememberMeToken = loginData.getJSONObject("cookies").getJSONObject("data").getString("rememberMeToken")
		val userEmail = loginData.getString("email")
		val userName = loginData.getString("name")
		val userId = loginData.getString("id")
		AppSettings.setAvatar(loginData.getString("avatar"))
		AppSettings.setUserId(userId)
		AppSettings.setUserName(userName)
		AppSettings.setUserEmail(userEmail)
		AppSettings.setNamepy(loginData.getString("name_pinyin"))
		AppSettings.setStatus(loginData.getString("status"))
		AppSettings.setRememberMeToken(rememberMeToken)
		AppSettings.setLoggedIn(true)
		Logger.info("login info", "set finish")
		// Cookies are synced after the profile and token are saved and before the token exchange
		// request is sent.
		HttpManager.syncCookies()
		// The token request runs only after the profile is stored.
		this.loginWithCredentials(userId, rememberMeToken)
	}


	private fun submitFindPassword() {
		val request = AccountApi(this)
		request.setTitleRaw("提交中")

		// The email is captured before sending, so the success message names the submitted address
		// even if the field changes in the meantime.
		val email = findPasswordEditText.getText().toString()
		// A data.error of 0 means the mail was sent; any other value shows the msg found under
		// data.errors.email.
		request.successCallback = {
			val data = JSONObject(it).getJSONObject("data")
			var message = ""
			if (data.getInt("error") == 0) {
				message = "找回密码邮件已发送至邮箱: " + email
			} else {
				message = data.getJSONObject("errors").getJSONObject("email").getString("msg")
			}

			showToast(message)
		}
		request.requestPasswordReset(email)
	}


	private fun showLoginPanel() {
		// Child 0 is the login panel. The reset field is cleared on leaving that panel, and the
		// slide direction is the reverse of the one showFindPasswordPanel uses.
		findPasswordEditText.getText().clear()
		loginRegisterViewFlipper.setInAnimation(this, R.anim.slide_in_from_left)
		loginRegisterViewFlipper.setOutAnimation(this, R.anim.slide_out_to_right)
		loginRegisterViewFlipper.displayedChild = 0
	}

	private fun showFindPasswordPanel() {
		// Clears the login credentials before flipping to child 1, the reset panel.
		bindEmailEditText.getText().clear()
		bindPasswordEditText.getText().clear()

		loginRegisterViewFlipper.setInAnimation(this, R.anim.slide_in_from_right)
		loginRegisterViewFlipper.setOutAnimation(this, R.anim.slide_out_to_left)
		loginRegisterViewFlipper.displayedChild = 1
	}

	private fun submitLogin() {
		val email = bindEmailEditText.getText().toString()
		val password = bindPasswordEditText.getText().toString()
		if (email.length == 0) {
			showToast(this, "请输入邮箱")
			return
		}
		// Both bounds are inclusive: 6 and 20 characters pass, while 5 or 21 are rejected before
		// any request is sent.
		if (password.length < 6 || password.length > 20) {
			showToast(this, "请保持密码长度在6 ~ 20位")
			return
		}
		val request = BaseApiClient(this)
		// Transport failures look only for a string stored directly under data.errors.msg. Any
		// other shape, or a parse exception, shows the network error text.
		request.failureCallback = { content, error ->
			this.logRequestFailed(RequestResult.FAILED)
			//login false display error information
			var errorKeys = mutableListOf<String>()
			try {
				val errors = JSONObject(content).getJSONObject("data").getJSONObject("errors")
				val keys = errors.keys()
				while (keys.hasNext()) {
					val key = keys.next() as String
					errorKeys.add(key);
				}

				if (errorKeys.isNotEmpty()) {
					var errorMessage: String = ""
					for (key in errorKeys) {
						if (key == "msg") {
							errorMessage = errors.getString(key)
						}
					}
					if (errorMessage != "") {
						showToast(this, errorMessage)
					} else {
						showToast(this, "网络错误")
					}

				} else {
					showToast(this, "网络错误")
				}
			} catch (e: Exception) {
				showToast(this, "网络错误")
			}
		}
		request.successCallback = {

			val response = JSONObject(it)
			val resultCode = this.parseResultFrom(response)
			when (resultCode) {
				RequestResult.SUCCESS -> {
					this.extractLoginData(response)
				}
				else -> {
					this.logRequestFailed(RequestResult.FAILED)
					//login false display error information
					try {
						val errors = response.getJSONObject("data").getJSONObject("errors")
						val keys = errors.keys()
						var errorKeys = mutableListOf<String>()
						while (keys.hasNext()) {
							val key = keys.next() as String
							errorKeys.add(key);
						}
						// Each error value must be an object holding msg; if one is not,
						// getJSONObject throws and the catch shows the bind-failure text.
						if (errorKeys.isNotEmpty()) {
							var errorMessage: String = ""
							for (key in errorKeys) {
								// Each key overwrites errorMessage, so only the msg of the last key in
								// iteration order is shown.
								errorMessage = errors.getJSONObject(key).getString("msg")
							}
							if (errorMessage != "") {
								showToast(this, errorMessage)
							} else {
								showToast(this, "绑定失败")
							}
						} else {
							showToast(this, "绑定失败")
						}
					} catch (e: Exception) {
						showToast(this, "绑定失败")
					}
				}
			}
		}
		// The union id from the launching intent is sent alongside the typed credentials.
		val param = RequestParams()
		param.put("union_id", this.unionId)
		param.put("email", email)
		param.put("password", password)
		request.request("/login|POST", null, param)
	}

	override fun onClick(v: View?) {
		// A null view gives a null id, which matches no branch, so the click is ignored; ids not
		// listed here are ignored as well.
		val id = v?.id
		if (id == R.id.bind_account_user_login_button) {
			this.submitLogin()
		} else if (id == R.id.bind_account_forget_password_button) {
			this.showFindPasswordPanel()
		} else if (id == R.id.bind_account_cancel_find_button) {
			this.showLoginPanel()
		} else if (id == R.id.bind_account_find_password_button) {
			this.submitFindPassword()
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_bind_account)
		val bundle = intent.extras
		// These keys must match the ones written by createIntent.
		this.unionId = bundle.getString("unionId")
		this.nickName = bundle.getString("nickName")
		this.avatarUrl = bundle.getString("avatarUrl")
		back.setOnClickListener(object : View.OnClickListener {
			override fun onClick(v: View?) {
				finish()
			}
		})
		// The buttons are looked up inside each flipper child and share this activity as their
		// listener, and onClick dispatches on their ids.
		loginView.findViewById<View>(R.id.bind_account_user_login_button).setOnClickListener(this)
		loginView.findViewById<View>(R.id.bind_account_forget_password_button).setOnClickListener(this)

		findPasswordView.findViewById<View>(R.id.bind_account_cancel_find_button).setOnClickListener(this)
		findPasswordView.findViewById<View>(R.id.bind_account_find_password_button).setOnClickListener(this)
	}
}
