package pelritec.shimo.Userinfo

/**
 * Posted on EventBus once a WeChat account is bound to an Acme account and signed in; the bind
 * screens close on it.
 */
class BindSuccessEvent(val success: Boolean)
