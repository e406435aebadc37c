package pelritec.shimo.Home

import pelritec.shimo.model.Attachment
import io.realm.i

class UserSession(private val realm: i) {

    /**
     * Resets role and dirty, then clears Attachment rows between realm.e and realm.f. userGuid and
     * teamGuid are left unchanged.
     */
    fun clearSession() {
        role = "";
        dirty = false
        realm.e()
        realm.c(Attachment::class.java).clear()
        realm.f()
    }


    companion object {
        var userGuid: String = ""
        var teamGuid: String = ""
        var role: String = ""
        var dirty = false

        fun isAdmin(): Boolean {
            return "admin" == UserSession.role
        }
    }
}
