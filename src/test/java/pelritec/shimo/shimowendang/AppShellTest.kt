/*
 * Checks the app shell with nobody signed in. A launcher started while logged out opens the login
 * screen for a result. The login screen's buttons switch its ViewFlipper pages. Both tests rely on
 * the base class having cleared AppSettings.
 */
package pelritec.shimo.shimowendang

import android.os.Looper
import android.widget.ViewFlipper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pelritec.shimo.Home.FolderActivity
import pelritec.shimo.StandInTestCase
import pelritec.shimo.Userinfo.UserLoginActivity

@RunWith(RobolectricTestRunner::class)
class AppShellTest : StandInTestCase() {
    @Test
    fun launcherLoggedOutPutsTheLoginScreenOnTop() {
        val home = Robolectric.buildActivity(FolderActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val login = shadowOf(home).nextStartedActivityForResult
        assertEquals(UserLoginActivity::class.java.name, login.intent.component!!.className)
        // FolderActivity starts the login screen with request code 200.
        assertEquals(200, login.requestCode)
    }

    @Test
    fun loginScreenPagesSwitchOnTheirButtons() {
        val login = Robolectric.buildActivity(UserLoginActivity::class.java).setup().get()
        val flipper = login.findViewById(R.id.login_holder_view) as ViewFlipper
        fun tap(id: Int, page: Int) {
            login.findViewById(id).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(page, flipper.displayedChild)
        }
        // The pages are 0 login, 1 register and 2 find password; each cancel-style button returns
        // to 0.
        tap(R.id.to_email_register_button, 1)
        tap(R.id.to_login_button, 0)
        tap(R.id.to_forget_password_button, 2)
        tap(R.id.cancel_find_button, 0)
    }
}
