/*
 * Gives each Robolectric test its own freshly started StandInServer and a logged-out AppSettings,
 * and lets a test begin signed in without going through the login screen. JUnit calls startServer
 * before each test and stopServer after it. signIn takes tokens from the server state and writes
 * them into the preferences and into the HTTP client's cookie store. waitFor alternates
 * main-looper runs with polling until a condition holds.
 */
package pelritec.shimo

import android.os.Looper
import com.loopj.android.http.PersistentCookieStore
import cz.msebera.android.httpclient.impl.cookie.BasicClientCookie
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pelritec.shimo.Core.socket.HttpManager
import pelritec.shimo.shimowendang.AppSettings
import standin.StandInServer
import standin.State

/** Base of the tests that run against the server stand-in: one fresh server per test. */
abstract class StandInTestCase {
    lateinit var server: StandInServer
    /**
     * The getter asks the server on every access, so it always reads the current test's server and
     * never a stopped one.
     */
    val state: State get() = server.state()

    @Before
    fun startServer() {
        // AppSettings keeps the first test's preferences for the whole run: start each test logged out.
        AppSettings.clearAll()
        server = StandInServer.start()
    }

    @After
    fun stopServer() {
        server.stop()
    }

    /** Leaves AppSettings as a finished email login on UserLoginActivity does. */
    fun signIn(user: State.User) {
        // The token map is issued before the remember-me token; each of the three casts below
        // throws if its key is absent or does not hold a String.
        val tokens = state.issueTokens(user)
        with(AppSettings) {
            setAvatar(user.avatar)
            setUserId(user.id.toString())
            setUserName(user.name)
            setUserEmail(user.email)
            setNamepy(user.namePinyin)
            setStatus(user.status.toString())
            setRememberMeToken(state.signIn(user))
            setLoggedIn(true)
            setTokenType(tokens["token_type"] as String)
            setAccessToken(tokens["access_token"] as String)
            setRefreshToken(tokens["refresh_token"] as String)
        }
        // The sign-in answer's cookies, as the HTTP client's cookie store keeps them.
        val store = PersistentCookieStore(RuntimeEnvironment.getApplication())
        // PersistentCookieStore keeps its cookies in the application's SharedPreferences, so it is
        // emptied before this user's two cookies are written.
        store.clear()
        for ((name, value) in listOf("rememberMeToken" to AppSettings.getRememberMeToken(), "userId" to AppSettings.getUserId()))
            store.addCookie(BasicClientCookie(name, value).apply { domain = "127.0.0.1"; path = "/" })
        HttpManager.setupCookieStore()
        HttpManager.syncCookies()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [done] holds; the HTTP client answers on its own threads. */
    fun waitFor(what: String = "condition", done: () -> Boolean) {
        // Ten-second deadline. At 20 ms per round that allows roughly 500 checks before the
        // AssertionError.
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            // The looper is idled before the check so that work posted to the main looper runs
            // first. The deadline is tested only after done(), so a condition met on the last
            // round still passes.
            idle()
            if (done()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }
}
