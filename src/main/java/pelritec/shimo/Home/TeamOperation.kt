/*
 * Keeps team data in companion fields shared by the whole process. loadTeams copies the session's
 * team id into teamGuid, and findTeam turns a non-empty id into a Team.
 */
package pelritec.shimo.Home

import io.realm.Realm

/**
 * The signed-in user's team. loadTeams takes the team id UserSession holds; findTeam gives the team
 * whose files FolderActivity lists, or null when the user has none.
 */
class TeamOperation(private val realm: Realm) {

    class Team(val id: String)

    fun loadTeams() {
        teamGuid = UserSession.teamGuid
    }

    fun findTeam(guid: String): Team? {
        // There is no lookup: any non-empty string yields a new Team with that id.
        return if (guid.isEmpty()) null else Team(guid)
    }

    companion object {
        /**
         * Id of the team the user belongs to; empty when there is none.
         */
        var teamGuid: String = ""
        /**
         * Name of the team open on the home screen, sent as team_id when creating there.
         */
        var currentTeam: String = ""
        /**
         * Name of the user's team from the user info, shown as the team row of the drawer.
         */
        var teamName: String = ""
    }
}
