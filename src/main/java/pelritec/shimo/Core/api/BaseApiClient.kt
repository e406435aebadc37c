/*
 * Sends HTTP requests through the shared HttpManager and passes results to two callbacks, which
 * callers set on the instance before calling request. On failure, a body containing the
 * unauthorized marker starts a token refresh through AccountApi, which stores the new tokens and
 * sends the same request again. retryCount caps these refreshes at MAX_RETRIES. A body naming a
 * missing refresh token posts "logout" on the default EventBus instead.
 */
package pelritec.shimo.Core.api

import android.content.Context
import pelritec.shimo.Core.view.Hud
import pelritec.shimo.Core.hash.Logger
import pelritec.shimo.Core.hash.getDeviceUuid
import pelritec.shimo.Core.socket.HttpManager
import pelritec.shimo.shimowendang.AppSettings
import com.loopj.android.http.AsyncHttpResponseHandler
import com.loopj.android.http.RequestParams
import de.greenrobot.event.EventBus
import org.json.JSONObject
import java.net.HttpURLConnection

open class BaseApiClient(protected val context: Context) {
    protected var loadingDialog: Hud? = null
        private set
    /**
     * Receives the raw response text and the HTTP status code; a failure with no response body
     * invokes no callback at all.
     */
    var failureCallback: ((String, Int)->Unit)? = null
    /**
     * Receives the response text, or the literal "succ" for a 204 reply without a body.
     */
    var successCallback: ((String)->Unit)? = null
    var title = ""
        protected set
    /**
     * Counts refresh attempts since the last success with a body; it is shared by every request
     * made on this instance.
     */
    var retryCount = 0

    /**
     * Public path for setting the title, whose own setter is protected.
     */
    fun setTitleRaw(title: String) {
        this.title = title
    }

    companion object {
        const val UNAUTHORIZED_MARKER = "Unauthorized"
        const val REFRESH_MISSING_MARKER = "Refresh token not found"
        const val MAX_RETRIES = 3
    }

    fun request(uri: String, uriParam: String?, params: RequestParams?, headerParams:HashMap<String, String>? = null) {
        // The loading dialog is shown only when the title is not empty. Each call replaces the
        // previous dialog reference; each request dismisses the dialog it showed.
        if (title.length > 0) {
            loadingDialog = Hud(context)
            loadingDialog?.showMessage(title)
        }
        val dialog = if (title.length > 0) loadingDialog else null
        val headers = headerParams?: HashMap()
        // Overwrites any caller-supplied User-Agent, and writes into the caller's headerParams map
        // when one is passed.
        headers.put("User-Agent", "shimo-android-app-${getDeviceUuid(context)}")
        HttpManager.getInstance().request(context, headers, uri, uriParam, params, object : AsyncHttpResponseHandler() {
            override fun onFailure(statusCode: Int, headers: Array<out cz.msebera.android.httpclient.Header>?, responseBody: ByteArray?, error: Throwable?) {
                Logger.error("========== request url failed =========", uri)
                Logger.error("status code", statusCode.toString())
                headers?.forEach {
                    Logger.error(it.name.toString(), "= ${it.value}")
                }
                responseBody?.let {
                    val res = String(it)
                    Logger.error("responseBody", res)

                    // account error
                    if (res.contains(UNAUTHORIZED_MARKER) && retryCount < MAX_RETRIES) {
                        val api = AccountApi(context)
                        // A successful refresh updates the stored tokens, then sends the original
                        // request again with the new access token. expires_in is added to the current epoch
                        // milliseconds.
                        api.successCallback = { responseBody ->
                            val obj = JSONObject(responseBody)
                            AppSettings.setTokenType(obj.getString("token_type"))
                            AppSettings.setAccessToken(obj.getString("access_token"))
                            AppSettings.setRefreshToken(obj.getString("refresh_token"))
                            val time = obj.getLong("expires_in")
                            AppSettings.setExpiresIn(time + System.currentTimeMillis())
                            if (params?.has("access_token") == true) params.put("access_token", obj.getString("access_token"))
                            request(uri, uriParam?.replace(Regex("access_token=[^&]*"), "access_token=" + obj.getString("access_token")), params, headerParams)
                        }
                        // Reports the original request's body and status, not the refresh error.
                        api.failureCallback = { msg, code ->
                            failureCallback?.invoke(res, statusCode)
                        }
                        api.refreshAccessToken(AppSettings.getRefreshToken(), AppSettings.getAccessToken())
                        retryCount++

                    } else if(res.contains(REFRESH_MISSING_MARKER)){
                        EventBus.getDefault().post("logout")
                    } else {
                        failureCallback?.invoke(res, statusCode)
                    }

                }
                // Runs after the refresh is only started, so a replayed request shows its own Hud.
                dialog?.dismiss()
                Logger.debug("========== request url over =========", uri)
            }

            override fun onSuccess(statusCode: Int, headers: Array<out cz.msebera.android.httpclient.Header>?, responseBody: ByteArray?) {
                Logger.debug("========== request url success =========", uri)
                responseBody?.let {
                    // Reset only when a body arrives, so a bodiless 204 leaves the count
                    // unchanged.
                    retryCount = 0
                    val res = String(it)
                    Logger.debug("responseBody", res)
                    successCallback?.invoke(res)
                } ?: let {
                    // Other successes without a body invoke no callback.
                    if (statusCode == HttpURLConnection.HTTP_NO_CONTENT) {
                        successCallback?.invoke("succ")
                    }
                }
                dialog?.dismiss()

                headers?.forEach {
                    Logger.debug("header", "${it.name} = ${it.value}")
                }
                Logger.debug("========== request url over =========", uri)
            }
        })
    }

}
