/*
 * Times one parse from a shared start stamp and deletes the capture files it leaves. onParseStart
 * must run first, because the other hooks log the milliseconds since that stamp. release runs when
 * a parse produced no page: it clears the captures and reports the end to the host unless a stop
 * already did.
 */
package cache

import android.content.Context
import android.os.SystemClock
import com.cylerex.open.global.GlobalTranslateApi
import log.AppLog
import java.io.File

/**
 * Keeps the screen captures that BitmapTextTranslator writes to the external cache, and follows
 * one parse from its start to its page or failure.
 */
object ImageCacheUtils {
    private const val TAG = "ImageCache"
    private val CAPTURES = arrayOf("image_last.jpg", "image_last_2.jpg")

    /**
     * Volatile so a stamp written on one thread is seen by hooks that log on another.
     */
    @Volatile
    private var parseStart = 0L

    /**
     * Before any onParseStart the stamp is 0, so the logged time is the whole time since boot.
     */
    private fun elapsed() = SystemClock.elapsedRealtime() - parseStart

    fun onParseStart(context: Context) {
        parseStart = SystemClock.elapsedRealtime()
        AppLog.d(TAG, "parse start")
    }

    fun onParseFailed(context: Context) {
        AppLog.d(TAG, "parse failed after ${elapsed()} ms")
    }

    fun onTranslateFinished(context: Context) {
        AppLog.d(TAG, "translate finished after ${elapsed()} ms")
    }

    fun onActivityCreated(context: Context) {
        AppLog.d(TAG, "page shown after ${elapsed()} ms")
    }

    /**
     * A parse ended without a page: its captures are dropped and, unless the translator was
     * destroyed (the stop has reported it already), the host hears the translation is done.
     */
    fun release(context: Context, destroyed: Boolean) {
        clearCache(context)
        if (!destroyed) {
            GlobalTranslateApi.translateDoneState()
        }
    }

    fun clearCache(context: Context) {
        // externalCacheDir is null when external storage is unavailable, and then there is nothing
        // to delete. delete on a file that is absent just returns false.
        val dir = context.applicationContext.externalCacheDir ?: return
        for (name in CAPTURES) {
            File(dir, name).delete()
        }
    }
}
