package pelritec.shimo.Core.share

/**
 * Receives the share target picked in the share sheet, with the file's link: onResult for WeChat
 * (platform is WeChatShare.SCENE_SESSION or SCENE_TIMELINE), onWarning Weibo, onInfo QQ, onSuccess
 * mail, onFailure SMS, onCancel any other app.
 */
interface ShareCallback {
    fun onResult(link: String, platform: Int)
    fun onWarning(link: String)
    fun onInfo(link: String)
    fun onSuccess(link: String)
    fun onFailure(link: String)
    fun onCancel(link: String)
}
