/*
 * Holds one registered WeChat API handle for the whole app and sends every login and share request
 * through it. The companion builds the single instance, whose init registers the app id before any
 * request can go out. shareLinkToWeChat and shareImageToWeChat each wrap their content in a
 * WXMediaMessage and pass it to send, which adds the scene and a transaction value.
 */
package pelritec.shimo.Core.share

import pelritec.shimo.Core.model.AppConstants
import pelritec.shimo.Core.socket.UrlConfig
import pelritec.shimo.shimowendang.ShiMoApplication
import com.tencent.mm.sdk.openapi.IWXAPI
import com.tencent.mm.sdk.openapi.SendAuth
import com.tencent.mm.sdk.openapi.SendMessageToWX
import com.tencent.mm.sdk.openapi.WXAPIFactory
import com.tencent.mm.sdk.openapi.WXImageObject
import com.tencent.mm.sdk.openapi.WXMediaMessage
import com.tencent.mm.sdk.openapi.WXWebpageObject

/**
 * The app's one WeChat API handle: sign-in and sharing. WeChat answers through
 * wxapi.WXEntryActivity, which hands the intent back to getWxApi().
 */
class WeChatShare private constructor() {
    private val wxApi: IWXAPI = WXAPIFactory.createWXAPI(ShiMoApplication.getInstance(), AppConstants.wechatAppId, true)

    init {
        // Runs once, as only the companion constructs this class.
        wxApi.registerApp(AppConstants.wechatAppId)
    }

    fun getWxApi(): IWXAPI {
        return wxApi
    }

    fun loginWithWeChat() {
        val req = SendAuth.Req()
        req.scope = "snsapi_userinfo"
        req.state = "acme_wechat_login"
        // Replies come back asynchronously through WeChat's callback, not from this call.
        wxApi.sendReq(req)
    }

    /**
     * A link that starts with "/" is a path on the app's host.
     */
    fun shareLinkToWeChat(scene: Int, url: String?, title: String?, description: String?) {
        // For example "/abc" becomes UrlConfig.getDefaultBaseUrl() + "/abc". Any other value, null
        // included, is passed on unchanged.
        val link = if (url != null && url.startsWith("/")) UrlConfig.getDefaultBaseUrl() + url else url
        val message = WXMediaMessage(WXWebpageObject(link))
        message.title = title
        message.description = description
        send(message, scene)
    }

    /**
     * toSession true sends the image to a chat, false to Moments.
     */
    fun shareImageToWeChat(path: String, toSession: Boolean) {
        val image = WXImageObject()
        image.imagePath = path
        send(WXMediaMessage(image), if (toSession) SCENE_SESSION else SCENE_TIMELINE)
    }

    private fun send(message: WXMediaMessage, scene: Int) {
        val req = SendMessageToWX.Req()
        // The current time in milliseconds as text, so two sends in the same millisecond get the
        // same value.
        req.transaction = System.currentTimeMillis().toString()
        req.message = message
        req.scene = scene
        wxApi.sendReq(req)
    }

    companion object {
        const val SCENE_SESSION = SendMessageToWX.Req.WXSceneSession
        const val SCENE_TIMELINE = SendMessageToWX.Req.WXSceneTimeline

        private val instance = WeChatShare()

        fun getInstance(): WeChatShare {
            return instance
        }
    }
}
