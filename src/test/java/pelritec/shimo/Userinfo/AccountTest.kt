/*
 * Drives the login, register, find-password, terms and WeChat screens with Robolectric against the
 * StandInServer. Each test checks both sides: what AppSettings and the screens show, and what the
 * server State recorded. Every test starts from the base class's fresh server and logged-out
 * settings and then seeds the user ann. The test instance listens on the default EventBus, so
 * tests can assert on what was posted. Screens are built with buildActivity().setup() and driven
 * by typing into and tapping views. Whenever an answer has to come from the server, the test waits
 * with waitFor.
 */
package pelritec.shimo.Userinfo

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.EditText
import android.widget.ViewFlipper
import com.tencent.mm.sdk.openapi.BaseResp
import com.tencent.mm.sdk.openapi.SendAuth
import de.greenrobot.event.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import pelritec.shimo.Core.api.AccountApi
import pelritec.shimo.Document.ExternalWebActivity
import pelritec.shimo.StandInTestCase
import pelritec.shimo.shimowendang.AppSettings
import pelritec.shimo.shimowendang.R
import pelritec.shimo.shimowendang.wxapi.WXEntryActivity
import standin.State
import java.net.HttpURLConnection
import java.net.URL

/** The account jobs: email login, register, find password, terms, token refresh, WeChat login and bind. */
@RunWith(RobolectricTestRunner::class)
class AccountTest : StandInTestCase() {
    private lateinit var ann: State.User
    /** Events seen on EventBus ("logout", BindSuccessEvent). */
    private val events = mutableListOf<Any>()

    /**
     * EventBus finds this method by its name. Its Any parameter matches every posted object, the
     * "logout" String included, so events collects them all in posting order.
     */
    @Suppress("unused")
    fun onEvent(event: Any) { events.add(event) }

    @Before
    fun seed() {
        // JUnit runs a superclass's @Before methods first, so this runs after startServer and
        // state belongs to the fresh server.
        ann = state.addUser("Ann", "ann@example.com", "secret1")
        EventBus.getDefault().register(this)
    }

    @After
    fun unregister() = EventBus.getDefault().unregister(this)

    private fun loginScreen() = Robolectric.buildActivity(UserLoginActivity::class.java).setup().get()

    private fun AppCompatActivity.type(id: Int, text: String) = (findViewById(id) as EditText).setText(text)

    /**
     * The idle runs whatever the click posted to the main looper; answers that need the server
     * still need waitFor.
     */
    private fun AppCompatActivity.tap(id: Int) { findViewById(id).performClick(); idle() }

    private fun toast() = ShadowToast.getTextOfLatestToast()

    /**
     * True only when the local session and the server agree. The stored access token must resolve
     * to u on the server, and the stored refresh token must map to u's id. Stale or foreign tokens
     * therefore fail.
     */
    private fun signedInAs(u: State.User) = AppSettings.isLoggedIn() && AppSettings.getUserId() == u.id.toString() &&
            state.byAccessToken(AppSettings.getAccessToken())?.id == u.id && state.refreshTokens[AppSettings.getRefreshToken()] == u.id

    private fun UserLoginActivity.logIn(email: String, password: String) {
        type(R.id.login_email_edit_text, email)
        type(R.id.login_password_edit_text, password)
        tap(R.id.user_login_button)
    }

    // job 1
    @Test
    fun emailLoginStoresTheSessionAndCloses() {
        val screen = loginScreen()
        screen.logIn(ann.email, "secret1")
        // isFinishing becomes true once the activity has called finish, and that is how a
        // completed login shows here.
        waitFor("login") { screen.isFinishing }
        assertTrue(signedInAs(ann))
        assertEquals(ann.id, state.rememberTokens[AppSettings.getRememberMeToken()])
        assertEquals(ann.email, AppSettings.getUserEmail())
    }

    @Test
    fun wrongPasswordOrEmptyEmailShowsTheServerMessageAndStays() {
        val screen = loginScreen()
        screen.logIn(ann.email, "wrong!")
        waitFor("answer") { toast() == "密码错误" }
        screen.logIn("", "secret1")
        // The two expected toast texts differ, so this wait cannot be satisfied by the first
        // answer's toast.
        waitFor("answer") { toast() == "请输入邮箱" }
        assertFalse(screen.isFinishing)
        assertFalse(AppSettings.isLoggedIn())
    }

    // job 2
    @Test
    fun registerShowsSuccessAndEnterAppLogsIn() {
        val screen = loginScreen()
        screen.tap(R.id.to_email_register_button)
        screen.type(R.id.register_nickname_edit_text, "Bob")
        screen.type(R.id.register_email_edit_text, "bob@example.com")
        screen.type(R.id.register_password_edit_text, "bobpass")
        screen.tap(R.id.user_register_button)
        val flipper = screen.findViewById(R.id.login_holder_view) as ViewFlipper
        // Child 3 of login_holder_view is the success page; AppShellTest shows 0 as login, 1 as
        // register and 2 as find password.
        waitFor("success page") { flipper.displayedChild == 3 }
        val bob = state.userByEmail("bob@example.com")
        assertEquals("Bob", bob.name)
        // The success page's button should finish the screen with bob signed in, which the two
        // lines below check.
        screen.tap(R.id.register_success_enter_app_button)
        waitFor("login") { screen.isFinishing }
        assertTrue(signedInAs(bob))
    }

    @Test
    fun registerRefusesShortPasswordAndTakenEmail() {
        val screen = loginScreen()
        screen.tap(R.id.to_email_register_button)
        screen.type(R.id.register_nickname_edit_text, "Ann2")
        screen.type(R.id.register_email_edit_text, ann.email)
        screen.type(R.id.register_password_edit_text, "12345")
        screen.tap(R.id.user_register_button)
        // This is asserted straight after the tap with no waitFor, so the length check must answer
        // without the server. Five characters is one short of the six-character minimum.
        assertEquals("请保持密码长度在6 ~ 20位", toast())
        screen.type(R.id.register_password_edit_text, "123456")
        screen.tap(R.id.user_register_button)
        waitFor("answer") { toast() == "该邮箱已被注册" }
        // Only ann exists, so the refused registration added no user.
        assertEquals(1, state.users.size)
    }

    // job 3
    @Test
    fun findPasswordMailsAKnownEmailAndRefusesAnUnknownOne() {
        val screen = loginScreen()
        screen.tap(R.id.to_forget_password_button)
        screen.type(R.id.find_password_edit_text, ann.email)
        screen.tap(R.id.find_password_button)
        waitFor("mail") { toast() == "找回密码邮件已发送至邮箱: ${ann.email}" }
        // Exactly one mail was recorded: to ann, of kind reset_password.
        assertEquals(listOf(ann.email to "reset_password"), state.mails.map { it.to to it.kind })
        screen.type(R.id.find_password_edit_text, "nobody@example.com")
        screen.tap(R.id.find_password_button)
        waitFor("answer") { toast() == "该邮箱尚未注册" }
        // Still one mail: the unknown address was sent nothing.
        assertEquals(1, state.mails.size)
    }

    // job 4
    @Test
    fun termsLinkOpensTheAgreementPage() {
        val screen = loginScreen()
        screen.tap(R.id.to_email_register_button)
        screen.tap(R.id.about_us_button)
        // nextStartedActivity returns and removes the oldest start the shadow recorded, so this is
        // the terms link's intent.
        val started = shadowOf(screen).nextStartedActivity
        assertEquals(ExternalWebActivity::class.java.name, started.component!!.className)
        val link = started.getStringExtra(ExternalWebActivity.PARAM_WEB_LINK)!!
        assertEquals(server.baseUrl() + "/agreement", link)
        // The test opens a real HTTP connection to the link, so the server must serve the
        // agreement path with status 200.
        assertEquals(200, (URL(link).openConnection() as HttpURLConnection).responseCode)
    }

    // job 5
    @Test
    fun unauthorizedRefreshesTheTokenAndTheCallerGetsItsAnswer() {
        signIn(ann)
        // After this the stored access token no longer works, so getUserInfo can only succeed if
        // the client obtains new tokens. signedInAs then checks that the new pair was stored.
        state.expireAccessTokens()
        var answer: String? = null
        AccountApi(RuntimeEnvironment.getApplication()).apply {
            successCallback = { answer = it }
            getUserInfo()
        }
        // successCallback receives the answer as a String, and the wait ends on the first answer.
        waitFor("user info") { answer != null }
        assertTrue(answer!!.contains(ann.email))
        assertTrue(signedInAs(ann))
        // Falling back to a logout would have posted "logout" instead.
        assertTrue(events.none { it == "logout" })
    }

    @Test
    fun unknownRefreshTokenPostsLogout() {
        signIn(ann)
        state.expireAccessTokens()
        // With no refresh token known to the server, renewing the session fails. The client is
        // expected to post the String "logout", which onEvent collects.
        state.refreshTokens.clear()
        AccountApi(RuntimeEnvironment.getApplication()).getUserInfo()
        waitFor("logout") { events.contains("logout") }
    }

    // job 6
    private fun wechatAnswer(code: String): Intent {
        // Builds the answer WeChat would give after authorization. The code travels in the token
        // field, and toBundle also writes the type key that LocalWXAPI.handleIntent switches on to
        // rebuild a SendAuth.Resp.
        val resp = SendAuth.Resp()
        resp.errCode = BaseResp.ErrCode.ERR_OK
        resp.token = code
        val extras = Bundle()
        resp.toBundle(extras)
        return Intent(RuntimeEnvironment.getApplication(), WXEntryActivity::class.java).putExtras(extras)
    }

    @Test
    fun wechatLoginOfABoundAccountSignsIn() {
        // The WeChat button is tapped first, as a user would before WeChat answers; in these stubs
        // any sendReq call only returns false.
        loginScreen().tap(R.id.wechat_login_button)
        ann.unionId = "union-ann"
        // wechatCodes maps the code to a union id, and ann carries the same id, so redeeming code1
        // leads to her account.
        state.wechatCodes["code1"] = "union-ann"
        val entry = Robolectric.buildActivity(WXEntryActivity::class.java, wechatAnswer("code1")).setup().get()
        waitFor("login") { entry.isFinishing }
        assertTrue(signedInAs(ann))
    }

    @Test
    fun wechatLoginOfAnUnboundAccountFails() {
        // union-new belongs to no user, so the login must fail and leave the app logged out.
        state.wechatCodes["code2"] = "union-new"
        val entry = Robolectric.buildActivity(WXEntryActivity::class.java, wechatAnswer("code2")).setup().get()
        waitFor("answer") { entry.isFinishing }
        assertEquals("登录失败", toast())
        assertFalse(AppSettings.isLoggedIn())
    }

    // job 7
    @Test
    fun wechatBindScreenLeadsToBothBindScreensAndClosesOnSuccess() {
        // The last two arguments are an empty avatar and the union id, which is handed on to
        // CreateAccountActivity.
        val intent = WechatBindActivity.createIntent(RuntimeEnvironment.getApplication(), "WxAnn", "", "union-x")
        val bind = Robolectric.buildActivity(WechatBindActivity::class.java, intent).setup().get()
        bind.tap(R.id.wechat_bind_shimo_account)
        assertEquals(BindAccountActivity::class.java.name, shadowOf(bind).nextStartedActivity.component!!.className)
        // Each nextStartedActivity call removes the intent it returns, so the following call sees
        // the create-account start.
        bind.tap(R.id.wechat_bind_create_account)
        val create = shadowOf(bind).nextStartedActivity
        assertEquals(CreateAccountActivity::class.java.name, create.component!!.className)
        assertEquals("union-x", create.getStringExtra("unionId"))
        // The event is posted here directly rather than by a bind screen. The idle lets
        // main-looper work triggered by it run before isFinishing is read.
        EventBus.getDefault().post(BindSuccessEvent(true))
        idle()
        assertTrue(bind.isFinishing)
    }

    @Test
    fun bindAccountBindsAnExistingAccount() {
        val intent = BindAccountActivity.createIntent(RuntimeEnvironment.getApplication(), "WxAnn", "", "union-ann")
        val screen = Robolectric.buildActivity(BindAccountActivity::class.java, intent).setup().get()
        screen.type(R.id.bind_account_login_email_edit_text, ann.email)
        screen.type(R.id.bind_account_login_password_edit_text, "wrong!")
        screen.tap(R.id.bind_account_user_login_button)
        waitFor("answer") { toast() == "密码错误" }
        screen.type(R.id.bind_account_login_password_edit_text, "secret1")
        screen.tap(R.id.bind_account_user_login_button)
        waitFor("bind") { screen.isFinishing }
        // The union id from the intent is now on ann's server record.
        assertEquals("union-ann", ann.unionId)
        assertTrue(signedInAs(ann))
        assertTrue(events.any { it is BindSuccessEvent })
    }

    @Test
    fun bindAccountForgotPasswordPanelSendsTheMail() {
        val intent = BindAccountActivity.createIntent(RuntimeEnvironment.getApplication(), "WxAnn", "", "union-ann")
        val screen = Robolectric.buildActivity(BindAccountActivity::class.java, intent).setup().get()
        screen.tap(R.id.bind_account_forget_password_button)
        screen.type(R.id.bind_account_find_password_edit_text, ann.email)
        screen.tap(R.id.bind_account_find_password_button)
        // The test waits on the server's mail list, because the panel's toast is not checked here.
        waitFor("mail") { state.mails.size == 1 }
        screen.tap(R.id.bind_account_cancel_find_button)
        // Cancel brings the flipper back to the login page, child 0.
        assertEquals(0, (screen.findViewById(R.id.bind_account_login_holder_view) as ViewFlipper).displayedChild)
    }

    @Test
    fun createAccountRegistersWithTheUnionIdOrShowsTheTakenEmail() {
        val intent = CreateAccountActivity.createIntent(RuntimeEnvironment.getApplication(), "WxCat", "http://a/cat.png", "union-cat")
        val screen = Robolectric.buildActivity(CreateAccountActivity::class.java, intent).setup().get()
        // The name field starts out filled with the nickname passed in the intent.
        assertEquals("WxCat", (screen.findViewById(R.id.create_account_name_edit_text) as EditText).text.toString())
        screen.type(R.id.create_account_email_edit_text, ann.email)
        screen.type(R.id.create_account_password_edit_text, "catpass")
        screen.tap(R.id.create_account_login_button)
        // The taken email is tried first and its refusal awaited; the same screen then retries
        // with a free address.
        waitFor("answer") { toast() == "该邮箱已被注册" }
        screen.type(R.id.create_account_email_edit_text, "cat@example.com")
        screen.tap(R.id.create_account_login_button)
        waitFor("create") { screen.isFinishing }
        val cat = state.userByEmail("cat@example.com")
        // The new account carries the intent's union id and avatar, so it is bound when it is
        // created.
        assertEquals("union-cat", cat.unionId)
        assertEquals("http://a/cat.png", cat.avatar)
        assertTrue(signedInAs(cat))
        assertTrue(events.any { it is BindSuccessEvent })
    }
}
