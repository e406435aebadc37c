/*
 * Turns the result strings pulled from the page into calls on a BridgeListener. handleMessage
 * URL-decodes and trims the string, handleBatch splits it into one JSON object per message, and
 * handleAction dispatches each object by its action field. Every step runs inside one try, so a
 * malformed or incomplete message is logged and dropped rather than thrown.
 */
package pelritec.shimo.Document

import pelritec.shimo.Core.ajax.AjaxProxy
import pelritec.shimo.Core.hash.Logger
import pelritec.shimo.model.CommentParser
import pelritec.shimo.model.MentionListParser

import java.net.URLDecoder

import org.json.JSONObject

class JsonBridgeHandle(val listener: BridgeListener) {

    fun handleMessage(bridgeString: String) {
        var message = URLDecoder.decode(bridgeString, "UTF-8")
        // Results of five characters or fewer are ignored.
        if (message.length > 5) {
            // Strip the two wrapping characters on each side; the JSON's own escapes stay
            message = message.substring(2, message.length - 2)
            Logger.debug("ravi JsonBridgeHandle origin json", message)
            try {
                // Parsing the whole string first makes malformed input fail here, inside the try.
                // handleBatch runs in the same try, so a missing field in any action ends up in
                // this catch too.
                val obj = JSONObject(message)
                Logger.debug("nora convert JSONObject", obj.toString())

                handleBatch(message)

            } catch (e: Exception) {
                Logger.error("nora convert ERROR", e.toString())
            }
        }
    }

    // Several queued messages arrive joined together; split them back into single JSON objects
    private fun handleBatch(jsonString: String) {
        // The delimiter swallows a closing brace and the next opening brace, so each piece has to
        // be patched. For example, {"data":{A}},{"data":{B}},{"data":{C}} splits into {"data":{A},
        // :{B} and :{C}}. These are rebuilt as {"data":{A}}, {"data":{B}} and {"data":{C}}.
        val items = jsonString.split("},{\"data\"")
        if (items.size <= 1) {
            // With no delimiter the string is a single message, and its data member carries the
            // action.
            val obj = JSONObject(jsonString).getJSONObject("data")
            handleAction(obj)
        } else {
            // Messages are dispatched in the order they appear in the batch.
            for ((index, item) in items.withIndex()) {
                var subJson = ""
                if (index == 0) {
                    subJson = item.plus("}")
                } else if (index == items.size - 1) {
                    subJson = "{\"data\"".plus(item)
                } else {
                    subJson = "{\"data\"".plus(item).plus("}")
                }
                val obj = JSONObject(subJson).getJSONObject("data")
                handleAction(obj)
            }
        }
    }

    /**
     * Required fields are read with JSONObject getters, which throw JSONException when a field is
     * absent. That exception propagates up to the catch in handleMessage and skips any messages
     * after it in the batch.
     */
    private fun handleAction(bridgeJson: JSONObject) {
        when (bridgeJson.getString("action")) {
            "checkStatus" -> {
                val status = bridgeJson.getJSONObject("status")
                var dataMap = HashMap<String, Any>()
                // Values are copied unconverted, so the map keeps the JSON value types, such as
                // Boolean, Integer, String or JSONObject.
                for (key in status.keys()) {
                    var value = status.get(key)
                    dataMap[key] = value
                }
                listener.updateFormatStatus(dataMap)
            }
            "openImage" -> {
                Logger.debug("JsonBridgeHandle open image", bridgeJson.toString())
                val currentIndex = bridgeJson.getInt("currentIndex")
                val imageArray = bridgeJson.getJSONArray("imgs")
                // The same index picks the matching guid. guid stays empty when no guids array is
                // sent.
                val imgSrc = imageArray.getString(currentIndex)
                var guid = ""
                if (bridgeJson.has("guids")) {
                    var guidArray = bridgeJson.getJSONArray("guids")
                    guid = guidArray.getString(currentIndex)
                }
                if (imgSrc != null) {
                    listener.openImage(imgSrc, guid)
                }
            }
            "showMention" -> {
                val docListObj = bridgeJson.getJSONArray("docResultList")
                val docJson = docListObj.toString()
                // One parser class handles both lists; the two calls differ only in the boolean
                // argument.
                val docList = MentionListParser(docListObj, true).parseMentions()
                val userListObj = bridgeJson.getJSONArray("userResultList")
                val userJson = userListObj.toString()
                val userList = MentionListParser(userListObj, false).parseMentions()
                listener.showMentions(userList, docList)
                Logger.debug("JsonBridgeHandle showMention", "$docJson|$userJson")
            }
            "hideMention" -> {
                listener.hideMentions()
                Logger.debug("JsonBridgeHandle hide mention", "")
            }
            "sync" -> {
                // sync, saveOffline and socket are only logged; nothing reaches the listener.
                Logger.debug("JsonBridgeHandle sync", bridgeJson.toString())
            }
            "ajax" -> {
                Logger.debug("JsonBridgeHandle ajax", bridgeJson.toString())
                val data = bridgeJson.getJSONObject("data")
                // The callback hands the guid, response text and error from AjaxProxy to the
                // listener.
                AjaxProxy(data).dispatch { guid, responseString, error ->
                    listener.onAjaxResponse(guid, responseString, error)
                }
            }
            "updateSaveStatus" -> {
                val message = bridgeJson.getString("message")
                listener.updateSaveStatus(message)
                Logger.debug("JsonBridgeHandle updateSaveStatus", bridgeJson.getString("message"))
            }
            "openLink" -> {
                Logger.debug("JsonBridgeHandle open link", bridgeJson.toString())
                var url = bridgeJson.getString("url")
                if (url.length > 0) {
                    val isMention = url.contains("://docspace",true) && !url.contains("/s/",true)
                    if (isMention) {
                        url = url.split("/").last()
                    }
                    listener.openLink(url, isMention)
                }
            }
            "comments" -> {
                // The value CommentParser returns from the whole bridge object is passed straight
                // to showComments.
                var count = CommentParser().parseComments(bridgeJson)
                listener.showComments(count)
            }
            "newComment" -> {
                // A newComment message without data is ignored.
                if (!bridgeJson.has("data")) {
                    return
                }
                Logger.debug("JsonBridgeHandle new comment", bridgeJson.toString())
                val data = bridgeJson.getJSONObject("data")
                val title = data.getString("title")
                val guid = data.getString("guid")
                listener.openNewComment(title, guid)
            }
            "saveOffline" -> {
                Logger.debug("JsonBridgeHandle saveOffline", bridgeJson.toString())
            }
            "selectCell" -> {
                val cellValue = bridgeJson.getString("cellValue")
                val stringifyPosition = bridgeJson.getString("stringifyPosition")
                val row = bridgeJson.getInt("row")
                val col = bridgeJson.getInt("col")
                val isDblClick = bridgeJson.getBoolean("dbClick")
                // This branch is reached only when action equals "selectCell", so that is the
                // value passed on.
                val action = bridgeJson.getString("action")
                listener.selectCell(cellValue, stringifyPosition, row, col, isDblClick, action)
            }
            "socket" -> {
                Logger.debug("JsonBridgeHandle socket", bridgeJson.toString())
            }
            else -> {
                // Unknown actions are logged and otherwise ignored.
                Logger.error("not handle action", bridgeJson.getString("action"))
            }
        }
    }
}
