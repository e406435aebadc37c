/*
 * Lists the caller's team members, outsiders or disabled members by GET, with the access token in
 * the query string.
 */
package pelritec.shimo.Core.api

import android.content.Context
import pelritec.shimo.shimowendang.AppSettings

class TeamMembersApi(context: Context) : BaseApiClient(context) {
    fun listMembers() {
        this.request("/teams/mine/members|GET", "?access_token=" + AppSettings.getAccessToken(), null)
    }

    fun listOutsiders() {
        this.request("/teams/mine/outsiders|GET", "?access_token=" + AppSettings.getAccessToken(), null)
    }

    fun listDisabledMembers() {
        // Same path as listMembers, narrowed by a roles[]=disabled filter.
        this.request("/teams/mine/members|GET", "?roles[]=disabled&access_token=" + AppSettings.getAccessToken(), null)
    }
}
