/*
 * Requests Android client version data for a channel, which is appended unencoded.
 */
package pelritec.shimo.Core.api

import android.content.Context

class ClientVersionApi(context: Context) : BaseApiClient(context) {
    fun getClientVersion(channel: String) {
        this.request("/smapi/client_versions/android|GET", "?channel=" + channel, null)
    }
}
