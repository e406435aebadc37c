/*
 * Each method maps one share or collaborator operation onto the inherited request call. The file
 * guid goes either in uriParam, together with any query string, or in the form body. Nothing is
 * returned; replies come through the base client's callbacks.
 */
package pelritec.shimo.Core.api

import android.content.Context
import pelritec.shimo.Core.hash.Logger
import com.loopj.android.http.RequestParams

/**
 * Endpoint wrappers. Each endpoint string has the form "path|VERB", the second argument is passed
 * as uriParam, and results arrive through the inherited callbacks.
 */
class ShareApi(context : Context) : BaseApiClient(context) {

    fun listContacts() {
        request("/api/contacts|GET", null, null)
    }

    fun createShare(guid:String) {
        // The guid goes in uriParam and no form body is sent.
        request("/api/share/|POST", guid, null)
    }

    fun deleteShare(guid: String, userId:Int) {
        val params = RequestParams()
        params.put("guid", guid)
        // user_id is sent as text.
        params.put("user_id", userId.toString())
        Logger.debug("delete share params", params.toString())
        request("/api/share/delete|POST", null, params)

    }

    fun removeCollaborator(guid: String, userId:Int, accessToken:String) {
        // The access token is sent in the query string built into uriParam, not in the headers.
        request("/files/|DELETE", "$guid/collaborators/$userId?access_token=$accessToken", null)

    }

    fun inviteUser(fileId: String, userName:String?) {
        val params = RequestParams()
        params.put("file_id", fileId)
        // userName may be null. It is sent under users, the same key that inviteUsers fills with
        // an array of ids.
        params.put("users", userName)

        request("/api/invite|POST", null, params)
    }

    fun inviteUsers(fileId: String, users:Array<Int>) {
        val params = RequestParams()
        params.put("file_id", fileId)
        // The Int array is handed to RequestParams as it is; how it is encoded is up to that
        // library.
        params.put("users", users)

        request("/api/invite|POST", null, params)
    }

    fun listRecentContacts() {
        request("/api/share/recent_contact|GET", null, null)
    }

    fun getExternalLink(fileGuid: String) {
        // Only reads the link; createExternalLink is the call that sets its mode.
        request("/api/file/external_link/|GET", fileGuid, null)
    }

    fun createExternalLink(guid:String, mode:String) {
        val params = RequestParams()
        params.put("mode", mode)
        request("/external_link/|POST", guid, params)
    }

    fun getShareCount(guid: String) {
        // The quotes around count are part of the query value exactly as it is sent.
        request("/api/share/|GET", "$guid?type='count'", null)
    }

    fun listCollaborators(guid: String, accessToken: String) {
        // As with removeCollaborator, the token goes into the query string.
        request("/files/|GET", "$guid/collaborators?access_token=$accessToken", null)
    }

    fun getInviteLink(guid: String) {
        // The query always asks for type=ios.
        request("/api/file/|GET", "$guid/invite_link?type=ios", null)
    }
}
