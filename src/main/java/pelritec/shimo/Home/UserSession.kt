package pelritec.shimo.Home

import pelritec.shimo.model.Attachment
import io.realm.Realm

class UserSession(private val realm: Realm) {

    /**
     * Resets role and dirty, then clears Attachment rows inside one transaction. userGuid and
     * teamGuid are left unchanged.
     */
    fun clearSession() {
        role = "";
        dirty = false
        realm.beginTransaction()
        realm.where(Attachment::class.java).findAll().clear()
        realm.commitTransaction()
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
