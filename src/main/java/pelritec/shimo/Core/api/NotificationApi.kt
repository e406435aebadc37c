/*
 * Fetches notifications with a parameterless GET to the v2 notification endpoint.
 */
package pelritec.shimo.Core.api

import android.content.Context

class NotificationApi(context: Context) : BaseApiClient(context) {
    fun getNotifications() {
        this.request("/api/v2/notification|GET", null, null)
    }
}
