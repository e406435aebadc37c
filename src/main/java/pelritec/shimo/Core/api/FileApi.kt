/*
 * Calls file and share endpoints through BaseApiClient. Each method builds optional form
 * parameters and calls request with a path and HTTP verb joined by '|', an optional suffix (guid,
 * sub-path or query string), and the parameters. The init block sets one failure handler for every
 * call on the instance.
 */
package pelritec.shimo.Core.api

import android.content.Context
import pelritec.shimo.Core.hash.showToast
import pelritec.shimo.shimowendang.AppSettings
import pelritec.shimo.shimowendang.R
import com.loopj.android.http.RequestParams
import java.net.URLEncoder

class FileApi(context: Context) : BaseApiClient(context) {
    init {
        // Message and code are ignored, so every failure shows the same toast.
        this.failureCallback = { message, code ->
            showToast(context, R.string.user_request_error_string)
        }
    }

    fun getRecent() {
        this.request("/-/recent/|GET", null, null)
    }


    fun deleteShare(guid: String) {
        val params = RequestParams()
        params.put("guid", guid)
        params.put("user_id", AppSettings.getUserId())
        this.request("/api/share/delete|POST", null, params)
    }

    fun move(moveGuid: String, toGuid: String) {
        val params = RequestParams()
        params.put("from", moveGuid)
        params.put("to", toGuid)
        this.request("/api/file/move|POST", null, params)
    }

    fun export(type: String, guid: String, title: String, width: Int) {
        // Only title is URL-encoded; type and guid go into the query raw.
        this.request("/api/export|GET", "?type=$type" + "&guid=$guid" + "&title=" + URLEncoder.encode(title, "UTF-8") + "&width=$width", null)
    }

    fun createFile(name: String, type: String, parentId: String, teamId: String? = null) {
        val params = RequestParams()
        params.put("name", name)
        // type is sent as the "type" field. sort_mode is always "start", and team_id is sent
        // only when given.
        params.put("type", type)
        params.put("sort_mode", "start")
        params.put("parent_id", parentId)
        if (teamId != null) {
            params.put("team_id", teamId)
        }
        this.request("/api/file/create|POST", null, params)
    }

    fun setStarred(guid: String, starred: Boolean) {
        // Starring sends PUT with the token as a form field; unstarring sends DELETE with no body,
        // so the token goes in the query string.
        if (starred) {
            val params = RequestParams()
            params.put("access_token", AppSettings.getAccessToken())
            this.request("/files/|PUT", "$guid/star", params)
        } else {
            this.request("/files/|DELETE", "$guid/star/?access_token=" + AppSettings.getAccessToken(), null)
        }
    }

    /**
     * delete and rename POST to the same guid-suffixed path and differ only in the body field.
     */
    fun delete(guid: String) {
        val params = RequestParams()
        params.put("is_delete", "1")
        this.request("/api/file/|POST", guid, params)
    }

    fun rename(newName: String, guid: String) {
        val params = RequestParams()
        params.put("name", newName)
        this.request("/api/file/|POST", guid, params)
    }

    fun copy(copyFileGuid: String) {
        val params = RequestParams()
        params.put("guid", copyFileGuid)
        this.request("/api/file/create_copy|POST", null, params)
    }

    /**
     * urlParams is passed through unchanged, so the caller supplies the full suffix.
     */
    fun checkDeleted(urlParams: String) {
        this.request("/api/file/is_delete|GET", urlParams, null)
    }

    fun openFile(guid: String) {
        // Shows a loading title before the request is sent.
        this.setTitleRaw("加载中")
        this.request("/-/|GET", guid, null)
    }

    fun getInfos(guid: String) {
        // A single guid is sent in the plural guids parameter.
        this.request("/api/file/infos|GET", "?guids=$guid", null)
    }

    fun getFavorites(guid: String) {
        this.request("/-/favorites|GET", guid, null)
    }
}
