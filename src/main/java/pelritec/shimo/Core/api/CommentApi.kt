/*
 * Creates a comment by POSTing caller-built form parameters to the create endpoint.
 */
package pelritec.shimo.Core.api

import android.content.Context
import com.loopj.android.http.RequestParams

class CommentApi(context: Context) : BaseApiClient(context) {
    fun create(requestParams: RequestParams) {
        this.request("/api/comment/create|POST", null, requestParams)
    }
}
