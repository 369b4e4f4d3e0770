/*
 * Handles one translation result. On success it advances retryCount and reports the job as done.
 * On failure it restarts the translation.
 */
package translate

import android.content.Context
import callback.TranslateResultListener
import com.cylerex.open.global.GlobalTranslateApi
import log.AppLog

class TranslateCallback(
    @JvmField val impl: TranslateImpl,
    @JvmField val requestId: Int,
    @JvmField val context: Context,
    @JvmField val mode: Int
) : TranslateResultListener {
    override fun onResult(success: Boolean) {
        AppLog.logi("Api", "startGlobalTranslate. ht result success:$success")
        if (success) {
            impl.retryCount++
            GlobalTranslateApi.translateDoneState()
        } else {
            // Only a callback whose requestId equals the current retryCount retries. Because the
            // count is raised first, a later report with the same id is ignored.
            if (requestId == impl.retryCount) {
                impl.retryCount++
                impl.startTranslate(context.applicationContext, mode)
            }
        }
    }
}
