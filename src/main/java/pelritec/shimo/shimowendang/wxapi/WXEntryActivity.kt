package pelritec.shimo.shimowendang.wxapi

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import pelritec.shimo.Core.api.AccountApi
import pelritec.shimo.Core.hash.Logger
import pelritec.shimo.Core.hash.showToastIfNotEmpty
import pelritec.shimo.Core.model.AppConstants
import pelritec.shimo.Core.share.WeChatShare
import pelritec.shimo.Core.socket.HttpManager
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
import org.apache.http.Header
import org.json.JSONObject

class WXEntryActivity : BaseAppCompatActivity(), IWXAPIEventHandler {
    val loginText: TextView by lazy { findViewById<View>(R.id.login_text_view) as TextView }

    private fun requestLogin(code: String) {
        val accountApi = AccountApi(this)
        accountApi.setSuccessCallback { json ->
            val loginData = JSONObject(json).getJSONObject("data")
            if (loginData.getBoolean("success")) {
                saveUserInfo(loginData)
            } else {
                showToastIfNotEmpty(this, "登录失败")
            }
            finish()

        }
        accountApi.setErrorCallback { httpRequest, code ->
            Logger.logger.info("login failed", "$httpRequest, error code = $code")
            finish()
        }
        accountApi.bindWechat(code)
    }

    private fun saveUserInfo(loginData: JSONObject) {
        val rememberMeToken = loginData.getString("rememberMeToken")
        val userInfo = loginData.getJSONObject("userInfo")

        val email = userInfo.getString("email")
        val name = userInfo.getString("name")
        val userId = userInfo.getString("id")
        AppSettings.instance.setAvatar(userInfo.getString("avatar"))
        AppSettings.instance.setUserIdValue(userId)
        AppSettings.instance.setUserName(name)
        AppSettings.instance.setUserEmail(email)
        AppSettings.instance.setNamepy(userInfo.getString("name_pinyin"))
        AppSettings.instance.setStatus(userInfo.getString("status"))
        AppSettings.instance.setRememberMeToken(rememberMeToken)
        AppSettings.instance.setLoggedIn(true)
        Logger.logger.info("login info", "set finish")

        HttpManager.syncCookies()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_wx_entity)

        WeChatShare.instance.getWxApi().handleIntent(intent, this)
    }

    @Instrumented
    override fun onNewIntent(intent: Intent?) {
        VdsAgent.onNewIntent(this, intent)
        super.onNewIntent(intent)

        setIntent(intent)
        WeChatShare.instance.getWxApi().handleIntent(intent, this)
    }

    override fun onReq(p0: BaseReq?) {
        Logger.logger.info("wechat on req", p0.toString())
    }

    override fun onResp(resp: BaseResp) {
        if (resp is SendAuth.Resp) {
            Logger.logger.error("we chat on resp SendAuth.Resp",
                    "token = ${resp.token}, name = ${resp.userName}, state = ${resp.state}")
            when(resp.errCode) {
                BaseResp.ErrCode.ERR_OK -> {
                    loginText.visibility = View.VISIBLE
                    // Exchange the authorization code for the WeChat account's unionid
                    var url = "https://api.weixin.qq.com/sns/oauth2/access_token?" +
                            "appid=${AppConstants.wechatAppId}&secret=${AppConstants.qqAppKey}" +
                            "&code=${resp.token}&grant_type=authorization_code"
                    Logger.logger.error("request url", url)
                    HttpManager.instance.client.get(url, object: AsyncHttpResponseHandler() {
                        override fun onFailure(statusCode: Int, headers: Array<out Header>?, responseBody: ByteArray?, error: Throwable?) {
                            Logger.logger.error("resp = ", "failed")
                            showToastIfNotEmpty(this@WXEntryActivity, "登录失败")
                        }

                        override fun onSuccess(statusCode: Int, headers: Array<out Header>?, responseBody: ByteArray?) {
                            if (responseBody != null) {
                                Logger.logger.error("resp = ", String(responseBody))
                                val json = JSONObject(String(responseBody))
                                if (json.has("unionid")) {
                                    val unionId = json.getString("unionid")
                                    requestLogin(unionId)
                                } else {
                                    finish()
                                    showToastIfNotEmpty(this@WXEntryActivity, "登录失败")
                                }
                            } else {
                                Logger.logger.error("resp = ", "null")
                                finish()
                                showToastIfNotEmpty(this@WXEntryActivity, "登录失败")
                            }
                        }

                    })
                }
                BaseResp.ErrCode.ERR_AUTH_DENIED -> {
                    showToastIfNotEmpty(this, "登录失败")
                    finish()
                }
                BaseResp.ErrCode.ERR_USER_CANCEL -> {
                    showToastIfNotEmpty(this, "取消登录")
                    finish()
                }
                else -> {
                    showToastIfNotEmpty(this, "登录失败")
                    finish()
                }
            }
        } else {
            Logger.logger.error("we chat on resp", "${resp.javaClass}, $resp")
            val toastMsg = when (resp.errCode) {
                BaseResp.ErrCode.ERR_OK -> "分享成功"
                BaseResp.ErrCode.ERR_AUTH_DENIED -> "分享失败"
                BaseResp.ErrCode.ERR_USER_CANCEL -> "取消分享"
                else -> "分享失败"
            }
            showToastIfNotEmpty(this, toastMsg)
            finish()
        }
    }


}
