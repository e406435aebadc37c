/*
 * A mutable record of one team member, with defaults that let an instance be created empty and
 * filled in afterwards.
 */
package pelritec.shimo.model

/**
 * Open for subclassing; every field is mutable, starting empty, zero or false.
 */
open class MemberInfo {

    var name = ""
    var email = ""
    var avatar = ""
    var id = 0
    /**
     * Starts at -1 rather than 0, so an unset status differs from status 0.
     */
    var status = -1
    var teamRole = ""
    var isCreator = false
    var hidden = false
    var lastVisit = ""
    var teamId = 0
}
