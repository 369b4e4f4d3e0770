/*
 * Robolectric tests for handing a translation to the translator package's FullTranslateService and
 * back: binding with the host's key and referrer, falling back to a local start when binding
 * fails, the service side's start and stop, and cleanup on stop. Robolectric's bind shadows stand
 * in for the other app, and Host records every code the API reports.
 */
package connection

import android.content.ComponentName
import android.content.Intent
import android.os.Binder
import android.os.DeadObjectException
import android.os.Parcel
import app.ocr.translate.BitmapTextTranslator
import binder.TranslateBinder
import com.cylerex.inner.media.projection.MediaProjectionService
import com.cylerex.inner.media.projection.ui.ProjectionPermissionActivity
import com.cylerex.inner.overlay.aidl.FullTranslateService
import com.cylerex.open.global.GlobalTranslateApi
import com.cylerex.open.global.GlobalTranslateApi.FLAG_TYPE_SCREENSHOT_ONLY
import com.cylerex.open.global.GlobalTranslateApi.FLAT_CODE_TRANSLATE_DONE
import host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class CrossAppTest {
    /**
     * The remote service's component: the translator package with FullTranslateService's class
     * name.
     */
    private val translator = ComponentName("com.zaz.translate", FullTranslateService::class.java.name)

    /**
     * A real FullTranslateService binder, bound with the extras a client sends, including the
     * referrer under the key referrener.
     */
    private fun serviceBinder(referrer: String) = Robolectric.buildService(FullTranslateService::class.java).create().get()
        .onBind(Intent().putExtra("app_key", "key").putExtra("app_secret", "secret").putExtra("referrener", referrer))

    /**
     * Pops the next started activity, so each check consumes it and a later check sees only newer
     * starts.
     */
    private fun startedCaptureRequest() = shadowOf(Host.app).nextStartedActivity?.component?.className == ProjectionPermissionActivity::class.java.name

    @Test
    fun translatorPackageRunsTheTranslationForTheHost() {
        Host.start()
        shadowOf(Host.app).setComponentNameAndServiceForBindService(translator, serviceBinder(Host.app.packageName))
        GlobalTranslateApi.startGlobalTranslate(Host.app, FLAG_TYPE_SCREENSHOT_ONLY)
        Host.idle()
        // The bind intent names the translator and carries the host's key and package. The host
        // also ends up among the connected packages, a capture request is started and the
        // connection is unbound once.
        val bind = shadowOf(Host.app).nextStartedService
        assertEquals(translator, bind.component)
        assertEquals("key", bind.getStringExtra("app_key"))
        assertEquals(Host.app.packageName, bind.getStringExtra("referrener"))
        assertEquals(listOf(FLAT_CODE_TRANSLATE_DONE), Host.codes)
        assertTrue(Host.app.packageName in ServiceConnectionHolder.packageNames.value)
        assertTrue(startedCaptureRequest())
        assertEquals(1, shadowOf(Host.app).unboundServiceConnections.size)
    }

    @Test
    fun failedBindFallsBackToTheLocalStart() {
        Host.start()
        GlobalTranslateApi.startGlobalTranslate(Host.app, FLAG_TYPE_SCREENSHOT_ONLY)
        Host.idle()
        assertTrue("no binder", startedCaptureRequest())
        shadowOf(Host.app).setComponentNameAndServiceForBindService(translator, object : Binder() {
            override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean = throw DeadObjectException()
        })
        GlobalTranslateApi.startGlobalTranslate(Host.app, FLAG_TYPE_SCREENSHOT_ONLY)
        Host.idle()
        assertTrue("remote died", startedCaptureRequest())
        shadowOf(Host.app).declareComponentUnbindable(translator)
        GlobalTranslateApi.startGlobalTranslate(Host.app, FLAG_TYPE_SCREENSHOT_ONLY)
        // No idle is needed here, because a refused bind falls back at once.
        assertTrue("bind refused", startedCaptureRequest())
        assertTrue(Host.codes.isEmpty())
    }

    @Test
    fun serviceSideStopsAndForgetsTheReferrer() {
        Host.start()
        val binder = serviceBinder("com.other")
        // START adds the referrer to the connected packages; STOP removes it, reports done and
        // stops MediaProjectionService.
        assertTrue(TranslateBinder.call(binder, TranslateBinder.START, FLAG_TYPE_SCREENSHOT_ONLY))
        assertTrue("com.other" in ServiceConnectionHolder.packageNames.value)
        assertTrue(TranslateBinder.call(binder, TranslateBinder.STOP))
        Host.idle()
        assertFalse("com.other" in ServiceConnectionHolder.packageNames.value)
        assertTrue(FLAT_CODE_TRANSLATE_DONE in Host.codes)
        assertEquals(MediaProjectionService::class.java.name, shadowOf(Host.app).nextStoppedService.component?.className)
    }

    @Test
    fun stopAsksTheTranslatorToStopAndCleansUp() {
        Host.start()
        val asked = ArrayList<Int>()
        shadowOf(Host.app).setComponentNameAndServiceForBindService(translator, object : Binder() {
            // Records each transaction code and reports every call as handled.
            override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean = asked.add(code)
        })
        val capture = File(Host.app.externalCacheDir, "image_last.jpg").apply { writeText("jpg") }
        val bitmapTranslator = BitmapTextTranslator(Host.app)
        GlobalTranslateApi.impl!!.bitmapTranslator = bitmapTranslator
        var offMain: Boolean? = null
        // Called off the main thread, the stop returns false and does not reach the translator, as
        // the single STOP recorded later shows.
        thread { offMain = GlobalTranslateApi.stopGlobalTranslate(Host.app) }.join()
        assertEquals(false, offMain)
        assertTrue(GlobalTranslateApi.stopGlobalTranslate(Host.app))
        Host.idle()
        assertEquals(listOf(TranslateBinder.STOP), asked)
        assertEquals(1, shadowOf(Host.app).unboundServiceConnections.size)
        assertEquals(listOf(FLAT_CODE_TRANSLATE_DONE), Host.codes)
        // The main-thread stop deletes the last capture file, destroys and drops the bitmap
        // translator, and stops the projection service.
        assertFalse(capture.exists())
        assertTrue(bitmapTranslator.destroyed)
        assertNull(GlobalTranslateApi.impl!!.bitmapTranslator)
        assertEquals(MediaProjectionService::class.java.name, shadowOf(Host.app).nextStoppedService.component?.className)
    }

    @Test
    fun firstInitWinsUntilDestroyAndTheCallbackHearsEveryCode() {
        // Starts from a destroyed API so the first init is the one that sticks; a second init
        // keeps k1 until destroy.
        GlobalTranslateApi.destroy()
        GlobalTranslateApi.init("k1", "s1")
        GlobalTranslateApi.init("k2", "s2")
        assertEquals("k1", GlobalTranslateApi.appKey)
        GlobalTranslateApi.destroy()
        assertFalse(GlobalTranslateApi.isInit())
        GlobalTranslateApi.init("k2", "s2")
        assertEquals("k2", GlobalTranslateApi.appKey)
        val heard = ArrayList<Int>()
        GlobalTranslateApi.setCallback { code, _ -> heard += code }
        // With the key cleared it reads back empty, and the done report first gives the callback
        // ERROR_CODE_APP_KEY.
        GlobalTranslateApi.impl!!.appKey = null
        assertEquals("", GlobalTranslateApi.appKey)
        GlobalTranslateApi.translateDoneState()
        assertEquals(listOf(GlobalTranslateApi.ERROR_CODE_APP_KEY, FLAT_CODE_TRANSLATE_DONE), heard)
    }
}
