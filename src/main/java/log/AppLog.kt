/*
 * Wraps android.util.Log behind a volatile switch. All levels print nothing while logEnable is
 * false, and tags get the library prefix.
 */
package log

import android.util.Log

/**
 * The library's logger. It prints nothing until GlobalTranslateApi.setLogEnable(true); every tag is
 * prefixed with "Hi-GT_".
 */
object AppLog {
    private const val TAG = "Hi-GT"

    @Volatile
    var logEnable = false

    val isDebug: Boolean
        get() = logEnable

    val logger: AppLog
        get() = this

    /**
     * The tag "Impl" becomes "Hi-GT_Impl", while the base tag itself is left unprefixed.
     */
    private fun tag(tag: String) = if (tag == TAG) TAG else "${TAG}_$tag"

    fun d(msg: String) = d(TAG, msg)

    fun d(tag: String, msg: String) {
        if (logEnable) Log.d(tag(tag), msg)
    }

    fun i(msg: String) = i(TAG, msg)

    fun i(tag: String, msg: String) {
        if (logEnable) Log.i(tag(tag), msg)
    }

    fun e(msg: String) = e(TAG, msg)

    fun e(tag: String, msg: String) {
        if (logEnable) Log.e(tag(tag), msg)
    }

    fun e(msg: String, tr: Throwable?) {
        // The form that takes a throwable always logs under the unprefixed base tag.
        if (logEnable) Log.e(TAG, msg, tr)
    }

    fun log(msg: String) = d(msg)

    fun log(tag: String, msg: String) = d(tag, msg)

    fun logi(tag: String, msg: String) = i(tag, msg)
}
