/*
 * Each share target has its own method. An implementer must handle all six, since none has a
 * default body.
 */
package pelritec.shimo.Core.share

/**
 * Receives the share target picked in the share sheet, with the file's link: onWeChat for WeChat
 * (scene is WeChatShare.SCENE_SESSION or SCENE_TIMELINE), onWeibo Weibo, onQq QQ, onMail
 * mail, onSms SMS, onOtherApp any other app.
 */
interface ShareCallback {
    fun onWeChat(link: String, scene: Int)
    fun onWeibo(link: String)
    fun onQq(link: String)
    fun onMail(link: String)
    fun onSms(link: String)
    fun onOtherApp(link: String)
}
