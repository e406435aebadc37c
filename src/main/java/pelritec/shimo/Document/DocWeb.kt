/*
 * A WebView that logs, under the "dana" tag, every script passed to evaluateJavascript and every
 * touch event it receives. It can also block drag scrolling through scrollEnable.
 */
package pelritec.shimo.Document

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.webkit.ValueCallback
import android.webkit.WebView
import pelritec.shimo.Core.hash.Logger

class DocWeb(ctx: Context, attributeSet: AttributeSet) : WebView(ctx, attributeSet) {
    /**
     * While false, drag moves are consumed here, so the page does not scroll.
     */
    var scrollEnable = true

    override fun evaluateJavascript(script: String?, resultCallback: ValueCallback<String>?) {
        super.evaluateJavascript(script, resultCallback)
        Logger.info("dana", "webview script:$script")
    }


    override fun onTouchEvent(event: MotionEvent?): Boolean {
        Logger.info("dana", "event touch")
        // Only ACTION_MOVE is swallowed, so down and up events still reach the WebView and taps
        // keep working.
        if (!scrollEnable && event?.actionMasked == MotionEvent.ACTION_MOVE) return true
        return super.onTouchEvent(event)
    }
}
