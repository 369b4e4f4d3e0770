/*
 * Holds the mutable state behind GlobalTranslateApi and runs a translation in this process.
 * startTranslate chooses among reading the window through AccessService, asking a running
 * MediaProjectionService for a snapshot, and asking for capture permission. translateWindow reads
 * the window's nodes, translates them on an IO coroutine, and on the main thread either opens the
 * page or reports done. One BitmapTextTranslator is created on first use and reused, and its calls
 * take the languages from LanguageConfig.
 */
package translate

import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Bitmap
import app.ocr.translate.BitmapTextTranslator
import callback.TranslateResultListener
import com.cylerex.inner.media.projection.MediaProjectionService
import com.cylerex.inner.media.projection.ui.ProjectionPermissionActivity
import com.cylerex.inner.overlay.service.AccessService
import com.cylerex.open.global.GlobalTranslateApi
import com.cylerex.open.global.ICallback
import evdatra.ResultDisplay
import evdatra.TranslatedBlock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import language.LanguageConfig
import log.AppLog
import java.lang.ref.WeakReference

/**
 * The state behind GlobalTranslateApi: keys, callbacks, languages and OCR settings, and the local
 * translation in each FLAG_TYPE_* mode.
 */
class TranslateImpl {
    var appKey: String? = null
    var appSecret: String? = null
    var callback: ICallback? = null
    var resultListener: TranslateResultListener? = null
    var serviceCallback: ServiceConnection? = null

    var sourceLanguage: String? = null
    var targetLanguage: String? = null
    var partSourceLanguage: String? = null
    var partTargetLanguage: String? = null

    /**
     * Volatile so a count changed on one thread is read by requestId on another.
     */
    @Volatile
    var retryCount = 0

    /** The id a new request carries: the current retryCount. */
    val requestId: Int
        get() = retryCount

    var googleOcrEnable = false
    var googleOcrDebug = false
    var googleOcrKey: String? = null

    /** Minutes until the capture service stops by itself; null means the default. */
    var timeDownMinute: Int? = null

    @Volatile
    var bitmapTranslator: BitmapTextTranslator? = null

    /** Package of the app this process translates for, when bound through FullTranslateService. */
    var referrer: String? = null
    /**
     * Held weakly, so readers such as KeyValue get null once the context is collected.
     */
    var contextRef: WeakReference<Context>? = null

    fun notifyCallback(code: Int, msg: String?) {
        // With no callback set, codes are dropped.
        callback?.onCallback(code, msg)
    }

    private fun translator(context: Context): BitmapTextTranslator =
        bitmapTranslator ?: BitmapTextTranslator(context.applicationContext).also { bitmapTranslator = it }

    /** Recognises and translates a captured frame; the result of BitmapTextTranslator.parseBitmap. */
    fun translate(context: Context, bitmap: Bitmap): Int = translator(context).parseBitmap(context, bitmap)

    /**
     * The local start. Accessibility reads the active window when asked for it, or first in
     * FLAG_TYPE_ORDER while AccessService is connected; otherwise the screen is captured: a new
     * snapshot while the projection runs, else the capture permission is asked for.
     */
    fun startTranslate(context: Context, mode: Int) {
        val accessService = AccessService.instance
        AppLog.i("Impl", "startTranslate, mode:$mode, accessibility:${accessService != null}")
        // For example, ACCESSIBILITY_ONLY without a connected service reports done at once,
        // FLAG_TYPE_ORDER without one falls through to capture, and the screenshot mode always
        // captures.
        when {
            accessService != null && (mode == GlobalTranslateApi.FLAG_TYPE_ACCESSIBILITY_ONLY
                    || mode == GlobalTranslateApi.FLAG_TYPE_ORDER) -> translateWindow(context, accessService)
            mode == GlobalTranslateApi.FLAG_TYPE_ACCESSIBILITY_ONLY -> GlobalTranslateApi.translateDoneState()
            // While a projection is running, only a new frame is requested, with no new permission
            // prompt.
            MediaProjectionService.isRecording -> context.startService(
                Intent(context, MediaProjectionService::class.java)
                    .setAction(MediaProjectionService.ACTION_CAPTURE_SNAPSHOT)
            )
            else -> context.startActivity(
                Intent(context, ProjectionPermissionActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }

    private fun translateWindow(context: Context, accessService: AccessService) {
        // A new scope for each call; the tree walk and the translation run off the main thread.
        CoroutineScope(Dispatchers.IO).launch {
            val nodes = accessService.textBlocks()
            val texts = translateTextArray(context, nodes.map { it.originalText }, "accessibility")
            // The translations are matched to nodes by index, so a null result or a count mismatch
            // drops the page. Three nodes with two translations end as done.
            val blocks = if (texts == null || texts.size != nodes.size) null else {
                nodes.mapIndexedTo(ArrayList()) { i, node ->
                    TranslatedBlock(node.originalText, texts[i], if (texts[i].isNullOrEmpty()) -1 else 1, node.bounds, node.packageName)
                }
            }
            withContext(Dispatchers.Main) {
                // An empty window ends the same way as a failure: the host hears the translation
                // is done.
                if (blocks.isNullOrEmpty()) {
                    GlobalTranslateApi.translateDoneState()
                } else {
                    // The status bar is never cropped here, and the page is told the blocks came
                    // from accessibility.
                    ResultDisplay.show(context, blocks, false, true)
                }
            }
        }
    }

    /** Translates [texts] into the chosen target; the translations in order, or null on failure. */
    fun translateTextArray(context: Context, texts: List<String>, actionID: String): Array<String?>? {
        AppLog.d("Impl", "translateTextArray, action:$actionID, size:${texts.size}")
        // A fresh ArrayList is passed, so the translator never holds the caller's list.
        return translator(context).translateTexts(
            ArrayList(texts),
            LanguageConfig.getSourceLanguage(),
            LanguageConfig.getTargetLanguage()
        )
    }
}
