/*
 * Runs an image upload as a chain of asynchronous callbacks. uploadFile posts a JSON list of file
 * names to the token endpoint. uploadToQiniu then reads the key and token from the reply and hands
 * the local file to QiniuUploader. The Qiniu callback reports the download link, or, in avatar
 * mode, posts it as the avatar first. The Hud is shown when uploadFile starts. It is dismissed on
 * the token failure paths and after the Qiniu callback.
 */
package pelritec.shimo.Core.api

import android.content.Context
import pelritec.shimo.Core.view.Hud
import pelritec.shimo.Core.hash.Logger
import pelritec.shimo.Core.hash.showToast
import pelritec.shimo.Core.socket.HttpManager
import pelritec.shimo.shimowendang.BaseAppCompatActivity
import com.loopj.android.http.AsyncHttpResponseHandler
import com.loopj.android.http.RequestParams
import com.qiniu.android.http.ByteArrayEntity
import com.qiniu.android.storage.UpCompletionHandler
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Uploads in two steps: it asks the server for an upload token, then sends the file to Qiniu. In
 * avatarMode a third step posts the link as the avatar.
 */
class ImageUploader (val context: Context, val avatarMode: Boolean, val uploadFinishListener: UploadFinishListener) {
    /**
     * Chosen once in init from avatarMode. The avatar variant adds type=avatar to the query, and
     * both variants end in |UPLOAD.
     */
    private val uploadUrl: String
    /**
     * Each uploader has one Hud, created with the uploader's context; uploadFile shows it and the
     * callbacks dismiss it.
     */
    val progressDialog = Hud(context)


    init {
        uploadUrl = if (avatarMode) {
            "/api/upload/forms?type=avatar|UPLOAD"
        } else {
            "/api/upload/forms|UPLOAD"
        }
    }

    private fun uploadToQiniu(json: String, localPath: String) {
        // Throws JSONException if json is not an object; uploadFile catches that.
        val tokenObj = JSONObject(json)
        // Only the first entry of data is used. getJSONArray and getString throw JSONException if
        // data, key or token is missing; uploadFile reports that as a token error.
        val form = tokenObj.getJSONArray("data").get(0) as JSONObject

        val key = form.getString("key")
        val token = form.getString("token")
        Logger.debug("upload to qiniu", "token = $token key = $key")

        // Uploads the local file under the key the server chose; the completion handler receives
        // the response JSON, which may be null.
        QiniuUploader.getInstance().upload(localPath, key, token, UpCompletionHandler() { uploadedKey, info, response ->
            Logger.debug("QiNiu", "$uploadedKey,\r\n $info,\r\n $response")
            // A null response skips the listener, but the dialog is still dismissed below.
            response?.let {
                // The link is taken from data.images in the Qiniu response body.
                val downloadLink = it.getJSONObject("data").getString("images")
                if (avatarMode) {
                    // In avatar mode the listener is called only after the avatar post succeeds. A
                    // failed post is only logged.
                    postAvatar(downloadLink)
                } else {
                    uploadFinishListener.onUploadFinished(downloadLink)
                }
            }
            progressDialog.dismiss()
        })
    }

    /**
     * Posts the link as the form field avatar through HttpManager directly. In avatar mode, only
     * its success calls the listener.
     */
    private fun postAvatar(downloadLink: String) {
        val params = RequestParams()
        params.put("avatar", downloadLink)
        HttpManager.getInstance().request(context, null, "/api/avatar|POST", null, params, object : AsyncHttpResponseHandler() {
            override fun onFailure(statusCode: Int, headers: Array<out cz.msebera.android.httpclient.Header>?, responseBody: ByteArray?, error: Throwable?) {
                Logger.error("error in upload finish qi niu", statusCode.toString())
            }

            override fun onSuccess(statusCode: Int, headers: Array<out cz.msebera.android.httpclient.Header>?, responseBody: ByteArray?) {
                uploadFinishListener.onUploadFinished(downloadLink)
            }

        })

    }

    /**
     * The toast is posted with runOnUiThread, so it shows on the UI thread whichever thread calls
     * this. If context is not a BaseAppCompatActivity, only the log is written.
     */
    private fun reportError(message: String) {
        Logger.error("upload error", message)
        (context as? BaseAppCompatActivity)?.runOnUiThread {
            showToast(context, "上传失败")
        }
    }

    /**
     * Entry point: shows the Hud, requests an upload token, and on success continues in
     * uploadToQiniu with path. It returns at once; the outcome arrives only through the listener
     * or the error toast.
     */
    fun uploadFile(path: String) {
        // The token request body is a one-element JSON array holding a file name, e.g. ["xx.jpg"].
        val fileNames = arrayListOf("xx.jpg")
        val array = JSONArray(fileNames)
        progressDialog.showMessage("上传中")
        // The JSON array text is sent as raw bytes; the content type application/json is given on
        // the uploadFile call.
        val entity = ByteArrayEntity(array.toString().toByteArray(), null, null)
        HttpManager.getInstance().uploadFile(context, uploadUrl, entity, "application/json", object : AsyncHttpResponseHandler() {
            override fun onFailure(statusCode: Int, headers: Array<out cz.msebera.android.httpclient.Header>?, responseBody: ByteArray?, error: Throwable?) {
                Logger.warn("token failure", "$statusCode $responseBody")
                reportError("token request failure")
                progressDialog.dismiss()
            }

            override fun onSuccess(statusCode: Int, headers: Array<out cz.msebera.android.httpclient.Header>?, responseBody: ByteArray?) {
                // A success without a body is treated as a token error and closes the dialog.
                responseBody?.let {
                    // Decoded with the platform's default charset.
                    val json = String(it)
                    Logger.debug("client", "upload =>$json")
                    try {
                        uploadToQiniu(json, path)
                    } catch (e: JSONException) {
                        reportError("token error")
                        progressDialog.dismiss()
                    }
                } ?: let {
                    reportError("token error")
                    progressDialog.dismiss()
                }

            }
        })


    }
}
