/*
 * Forwards a request described by a JSON object (guid, type, url) through the shared HTTP client
 * and reports the outcome to a callback tagged with that guid. dispatch reads the fields and sends
 * the request, and ResponseHandler later calls the callback on the client's response thread. On
 * success the callback gets the response's "data" string and an empty error; on failure it gets an
 * empty result and an error message.
 */
package pelritec.shimo.Core.ajax

import pelritec.shimo.Core.hash.Logger
import pelritec.shimo.Core.socket.HttpManager
import pelritec.shimo.Core.socket.UrlConfig
import com.loopj.android.http.AsyncHttpResponseHandler
import cz.msebera.android.httpclient.Header
import org.json.JSONException
import org.json.JSONObject

class AjaxProxy(private val ajaxJson: JSONObject) {

    private fun sendGet(url: String, guid: String, callback : (guid: String, result: String, error: String) -> Unit) {
        // The url is joined to the default base URL with no separator, so callers must supply the
        // leading slash themselves.
        HttpManager.getInstance().getClient().get(
            UrlConfig.getDefaultBaseUrl() + url,
            ResponseHandler(callback, guid)
        )
    }

    @Throws(JSONException::class)
    fun dispatch(complete: (guid: String, result: String, error: String) -> Unit) {
        // A missing guid, type or url key throws JSONException here, before any request is sent.
        val guid = ajaxJson.getString("guid")
        val type = ajaxJson.getString("type")
        val url = ajaxJson.getString("url")

        // Only GET requests are proxied; other types are ignored
        when (type) {
            "get" -> {
                sendGet(url, guid, complete)
            }
            else -> {

            }
        }
    }

    private class ResponseHandler(
        private val callback: (guid: String, result: String, error: String) -> Unit,
        private val guid: String
    ) : AsyncHttpResponseHandler() {

        override fun onSuccess(statusCode: Int, headers: Array<Header>?, responseBody: ByteArray?) {
            // A null body means the callback is never invoked for this guid.
            if (responseBody != null) {
                // The body must be a JSON object with a "data" string, or a JSONException is
                // thrown inside the handler and the callback is skipped.
                val resp = JSONObject(String(responseBody)).getString("data")
                Logger.info("ajax proxy request success", resp)
                callback(guid, resp, "")
            }
        }

        /**
         * Failure is logged and handed to the callback with an empty result and the error.
         */
        override fun onFailure(statusCode: Int, headers: Array<Header>?, responseBody: ByteArray?, error: Throwable?) {
            Logger.error("ajax proxy request failed", "code = " + statusCode)
            headers?.forEach { header ->
                Logger.error("ajax proxy request header", header.name + " = " + header.value)
            }
            // A null error or message falls back to the status, e.g. "code = 404".
            callback(guid, "", error?.message ?: "code = $statusCode")
        }
    }
}
