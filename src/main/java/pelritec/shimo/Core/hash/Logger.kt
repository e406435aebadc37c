/*
 * Static wrappers over android.util.Log that put one fixed prefix in front of every tag, so all of
 * the app's log lines can be filtered together. @JvmStatic and @JvmField let Java callers write
 * Logger.error(...) and Logger.TAG_PREFIX.
 */
package pelritec.shimo.Core.hash

import android.util.Log

/**
 * @description 引用Log打印
 */
class Logger {
    companion object {
        @JvmField
        val TAG_PREFIX = "ShiMo:>>>"

        fun prefixTag(tag: String): String {
            // For example, the tag "Net" becomes "ShiMo:>>>Net".
            return TAG_PREFIX + tag
        }

        /**
         * 错误
         */
        @JvmStatic
        fun error(tag: String, info: String) {
            Log.e(prefixTag(tag), info)
        }

        /**
         * 普通信息
         */
        @JvmStatic
        fun info(tag: String, info: String) {
            Log.i(prefixTag(tag), info)
        }

        /**
         * 调试
         */
        @JvmStatic
        fun debug(tag: String, info: String) {
            Log.d(prefixTag(tag), info)
        }

        @JvmStatic
        fun warn(tag: String, info: String) {
            Log.w(prefixTag(tag), info)
        }
    }
}
