/*
 * Lists a team's files with a GET request through the base client.
 */
package pelritec.shimo.Core.api

import android.content.Context

class TeamApi(ctx:Context) : BaseApiClient(ctx) {
    fun listTeamFiles(teamId:String) {
        request("/-/team/|GET", "$teamId/files", null)
    }
}
