/*
 * Builds form parameters for each account operation and passes them to the inherited request
 * method with an endpoint string. No method returns a result, so callers must wait for the base
 * client's callbacks. The two token operations share one endpoint and differ only by grant_type
 * and the fields sent with it.
 */
package pelritec.shimo.Core.api

import android.content.Context
import pelritec.shimo.shimowendang.AppSettings
import com.loopj.android.http.RequestParams

/**
 * Sign-in and account calls. Results arrive through the inherited callbacks; every path the
 * account calls use is listed in the companion.
 */
class AccountApi(context: Context) : BaseApiClient(context) {

    /**
     * Each constant pairs a path with a verb after the bar, the same path|VERB form that ShareApi
     * uses.
     */
    companion object {
        const val LOGIN = "/login|POST"
        const val REGISTER = "/api/register|POST"
        /**
         * Shared by loginWithRememberToken and refreshAccessToken; the grant_type parameter tells
         * them apart.
         */
        const val TOKEN = "/oauth/token|POST"
        const val PASSWORD_RESET = "/api/password/reset|POST"
        const val WECHAT_LOGIN = "/api/wechat/login|POST"
        const val CHANGE_EMAIL = "/api/account/email|POST"
        const val CHANGE_PASSWORD = "/api/account/password|POST"
        const val NOTIFICATION_SETTING_GET = "/api/notification_setting|GET"
        const val NOTIFICATION_SETTING_SET = "/api/notification_setting|POST"
        const val USER_INFO = "/users/me|GET"
    }

    fun login(email: String, password: String) {
        val params = RequestParams()
        params.put("email", email)
        params.put("password", password)
        // The uriParam is null, so the path is used as it stands and the credentials travel in the
        // form body.
        request(LOGIN, null, params)
    }

    fun register(name: String, email: String, password: String) {
        val params = RequestParams()
        params.put("name", name)
        params.put("email", email)
        params.put("password", password)
        request(REGISTER, null, params)
    }

    /**
     * Exchanges the remember-me token of a signed-in user for access and refresh tokens.
     */
    fun loginWithRememberToken(userId: String, rememberMeToken: String) {
        val params = RequestParams()
        params.put("grant_type", "remember_me_token")
        params.put("user_id", userId)
        params.put("remember_me_token", rememberMeToken)
        request(TOKEN, null, params)
    }

    /**
     * Sends both the refresh token and the current access token, with grant_type set to
     * refresh_token.
     */
    fun refreshAccessToken(refreshToken: String, accessToken: String) {
        val params = RequestParams()
        params.put("grant_type", "refresh_token")
        params.put("refresh_token", refreshToken)
        params.put("access_token", accessToken)
        request(TOKEN, null, params)
    }

    fun requestPasswordReset(email: String) {
        val params = RequestParams()
        params.put("email", email)
        request(PASSWORD_RESET, null, params)
    }

    /**
     * Signs in the account bound to this WeChat unionid.
     */
    fun bindWechat(unionId: String) {
        val params = RequestParams()
        params.put("union_id", unionId)
        request(WECHAT_LOGIN, null, params)
    }

    fun changeEmail(password: String, email: String) {
        val params = RequestParams()
        params.put("password", password)
        params.put("email", email)
        request(CHANGE_EMAIL, null, params)
    }

    /**
     * The arguments come in the order new, then current, but the form keys are password and
     * current_password.
     */
    fun changePassword(newPassword: String, currentPassword: String) {
        val params = RequestParams()
        params.put("password", newPassword)
        params.put("current_password", currentPassword)
        request(CHANGE_PASSWORD, null, params)
    }

    /**
     * Sends no parameters; the setting comes back through the inherited callbacks.
     */
    fun fetchNotificationState() {
        request(NOTIFICATION_SETTING_GET, null, null)
    }

    fun setCommentSubscription(enabled: Boolean) {
        val params = RequestParams()
        // The flag is sent as the text on or off, not as a boolean.
        params.put("comment", if (enabled) "on" else "off")
        request(NOTIFICATION_SETTING_SET, null, params)
    }

    /**
     * Loads the signed-in user's profile, team and membership.
     */
    fun getUserInfo() {
        // Unlike the other calls, this one puts the access token in the query string through
        // uriParam. The token is read from AppSettings at call time.
        request(USER_INFO, "?access_token=" + AppSettings.getAccessToken(), null)
    }
}
