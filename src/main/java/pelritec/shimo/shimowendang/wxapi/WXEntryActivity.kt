/*
 * Handles the callbacks the WeChat SDK sends back to the app, for both login authorisation and
 * sharing. Both onCreate and onNewIntent pass the launching intent to handleIntent, which calls
 * onResp. A successful auth response starts a chain of asynchronous steps: the code is exchanged
 * at WeChat's OAuth endpoint for a unionid, the unionid goes to AccountApi.bindWechat, the
 * returned profile is saved into AppSettings, and the remember-me token is exchanged for access
 * and refresh tokens. Every path, success or failure, ends by finishing the activity, and share
 * responses only show a toast.
 */
package pelritec.shimo.shimowendang.wxapi

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import pelritec.shimo.Core.api.AccountApi
import pelritec.shimo.Core.hash.Logger
import pelritec.shimo.Core.hash.showToast
import pelritec.shimo.Core.model.AppConstants
import pelritec.shimo.Core.share.WeChatShare
import pelritec.shimo.Core.socket.HttpManager
import pelritec.shimo.Core.socket.UrlConfig
import pelritec.shimo.shimowendang.AppSettings
import pelritec.shimo.shimowendang.BaseAppCompatActivity
import pelritec.shimo.shimowendang.R
import com.growingio.android.sdk.agent.VdsAgent
import com.growingio.android.sdk.instrumentation.Instrumented
import com.loopj.android.http.AsyncHttpResponseHandler
import com.tencent.mm.sdk.openapi.BaseReq
import com.tencent.mm.sdk.openapi.BaseResp
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler
import com.tencent.mm.sdk.openapi.SendAuth
import cz.msebera.android.httpclient.Header
import org.json.JSONObject

class WXEntryActivity : BaseAppCompatActivity(), IWXAPIEventHandler {
    /**
     * The lookup is lazy so that it runs after setContentView in onCreate. It is only read in
     * onResp, once an auth response succeeds.
     */
    val loginText: TextView by lazy { findViewById(R.id.login_text_view) as TextView }

    /**
     * Step two of the login chain. Success is decided by the "success" flag in the body, not by
     * the HTTP callback alone. On success, finishing is left to saveUserInfo.
     */
    private fun requestLogin(unionId: String) {
        val accountApi = AccountApi(this)
        // getJSONObject and getBoolean throw JSONException when "data" or "success" is missing, so
        // a reply without them never reaches saveUserInfo or finish.
        accountApi.successCallback = { json ->
            val loginData = JSONObject(json).getJSONObject("data")
            if (loginData.getBoolean("success")) {
                // saveUserInfo finishes once the tokens are in.
                saveUserInfo(loginData)
            } else {
                showToast(this, "登录失败")
                finish()
            }

        }
        // This path only logs, with no toast, unlike the other failure paths.
        accountApi.failureCallback = { response, code ->
            Logger.info("login failed", "$response, error code = $code")
            finish()
        }
        accountApi.bindWechat(unionId)
    }

    /**
     * The settings are written one at a time. If a later key such as "status" is missing,
     * getString throws after the avatar, id, name and email are already stored.
     */
    private fun saveUserInfo(loginData: JSONObject) {
        val rememberMeToken = loginData.getString("rememberMeToken")
        val userInfo = loginData.getJSONObject("userInfo")

        val email = userInfo.getString("email")
        val name = userInfo.getString("name")
        val userId = userInfo.getString("id")
        AppSettings.setAvatar(userInfo.getString("avatar"))
        AppSettings.setUserId(userId)
        AppSettings.setUserName(name)
        AppSettings.setUserEmail(email)
        AppSettings.setNamepy(userInfo.getString("name_pinyin"))
        AppSettings.setStatus(userInfo.getString("status"))
        AppSettings.setRememberMeToken(rememberMeToken)
        // The logged-in flag is set before the token exchange succeeds. The failure callback below
        // sets it back to false.
        AppSettings.setLoggedIn(true)
        Logger.info("login info", "set finish")

        HttpManager.syncCookies()
        // Then the same token exchange as an email login, which stores the access and refresh tokens.
        AccountApi(this).apply {
            successCallback = {
                val tokens = JSONObject(it)
                AppSettings.setTokenType(tokens.getString("token_type"))
                AppSettings.setAccessToken(tokens.getString("access_token"))
                AppSettings.setRefreshToken(tokens.getString("refresh_token"))
                AppSettings.setExpiresIn(tokens.getLong("expires_in") + System.currentTimeMillis())
                finish()
            }
            failureCallback = { _, _ ->
                AppSettings.setLoggedIn(false)
                showToast(this@WXEntryActivity, "登录失败")
                finish()
            }
            loginWithRememberToken(userId, rememberMeToken)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_wx_entity)

        // The intent is dispatched to onReq or onResp on this same instance.
        WeChatShare.getInstance().getWxApi().handleIntent(intent, this)
    }

    @Instrumented
    override fun onNewIntent(intent: Intent?) {
        VdsAgent.onNewIntent(this, intent)
        super.onNewIntent(intent)

        // setIntent replaces the stored intent so that later getIntent calls see the newest
        // callback, not the one that first created the activity.
        setIntent(intent)
        WeChatShare.getInstance().getWxApi().handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq?) {
        Logger.info("wechat on req", req.toString())
    }

    /**
     * Auth responses are told apart from share responses by type. Only auth success starts network
     * work, and every other branch shows a toast and finishes right away.
     */
    override fun onResp(resp: BaseResp) {
        if (resp is SendAuth.Resp) {
            Logger.error("we chat on resp SendAuth.Resp",
                    "token = ${resp.token}, name = ${resp.userName}, state = ${resp.state}")
            when(resp.errCode) {
                BaseResp.ErrCode.ERR_OK -> {
                    // The login text stays visible while the chained requests run, until one of
                    // them finishes the activity.
                    loginText.visibility = View.VISIBLE
                    // Exchange the authorization code for the WeChat account's unionid
                    var url = UrlConfig.getSignInBaseUrl("https://api.weixin.qq.com") + "/sns/oauth2/access_token?" +
                            "appid=${AppConstants.wechatAppId}&secret=${AppConstants.wechatAppSecret}" +
                            "&code=${resp.token}&grant_type=authorization_code"
                    Logger.error("request url", url)
                    // The handler runs asynchronously, so onResp returns before any result
                    // arrives, and the activity stays open until a callback finishes it.
                    HttpManager.getInstance().client.get(url, object: AsyncHttpResponseHandler() {
                        override fun onFailure(statusCode: Int, headers: Array<out Header>?, responseBody: ByteArray?, error: Throwable?) {
                            Logger.error("resp = ", "failed")
                            finish()
                            showToast(this@WXEntryActivity, "登录失败")
                        }

                        override fun onSuccess(statusCode: Int, headers: Array<out Header>?, responseBody: ByteArray?) {
                            // An empty-bodied success counts as a failure, as does a body without
                            // "unionid" (for example, an error object).
                            if (responseBody != null) {
                                Logger.error("resp = ", String(responseBody))
                                val json = JSONObject(String(responseBody))
                                if (json.has("unionid")) {
                                    val unionId = json.getString("unionid")
                                    requestLogin(unionId)
                                } else {
                                    finish()
                                    showToast(this@WXEntryActivity, "登录失败")
                                }
                            } else {
                                Logger.error("resp = ", "null")
                                finish()
                                showToast(this@WXEntryActivity, "登录失败")
                            }
                        }

                    })
                }
                // Denied and unknown codes share the failure toast, and only a user cancel gets
                // its own message.
                BaseResp.ErrCode.ERR_AUTH_DENIED -> {
                    showToast(this, "登录失败")
                    finish()
                }
                BaseResp.ErrCode.ERR_USER_CANCEL -> {
                    showToast(this, "取消登录")
                    finish()
                }
                else -> {
                    showToast(this, "登录失败")
                    finish()
                }
            }
        } else {
            Logger.error("we chat on resp", "${resp.javaClass}, $resp")
            // Share results map to three messages, and any code other than OK, denied or cancel
            // counts as a failed share.
            val toastMsg = when (resp.errCode) {
                BaseResp.ErrCode.ERR_OK -> "分享成功"
                BaseResp.ErrCode.ERR_AUTH_DENIED -> "分享失败"
                BaseResp.ErrCode.ERR_USER_CANCEL -> "取消分享"
                else -> "分享失败"
            }
            showToast(this, toastMsg)
            finish()
        }
    }


}
