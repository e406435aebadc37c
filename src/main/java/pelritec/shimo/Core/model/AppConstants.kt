/*
 * String constants only, compared against the value from AppSettings.getUserType; isDevelopmentEnv
 * treats the trial and enterprise labels as development.
 */
package pelritec.shimo.Core.model

/**
 * Account edition labels, as stored by AppSettings.setUserType, and the WeChat app keys.
 */
object AppConstants {
    const val editionLabelFree = "个人免费版"
    const val editionLabelPro = "个人高级版"
    const val editionLabelEnterprise = "企业版"
    const val editionLabelTrial = "企业版试用"
    const val ENTERPRISE_EXPIRED = "企业版已过期"

    /**
     * Keys of the app registered with WeChat; the token request sends wechatAppSecret as its secret.
     */
    const val wechatAppId = "wx_acme_app"
    const val wechatAppSecret = "acme_app_key"
}
