/*
 * Robolectric tests for MediaProjectionService through its binder and start commands: part
 * translation around a point, cancelling a parse, snapshot translation, the idle timer, and
 * release of the projection when either side stops it. Host grants the capture with a fake
 * projection token and draws text onto the service's ImageReader surface, so recognition runs on a
 * real frame.
 */
package com.cylerex.inner.media.projection

import android.content.Intent
import com.cylerex.inner.media.projection.ui.ProjectionPermissionActivity
import com.cylerex.open.global.GlobalTranslateApi
import com.cylerex.open.global.GlobalTranslateApi.FLAG_TYPE_SCREENSHOT_ONLY
import host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class CaptureServiceTest {
    /**
     * Set by project, and used by tests that send start commands or lifecycle calls to the service
     * directly.
     */
    private lateinit var service: MediaProjectionService

    /** A projection started by a bare permission request, so no frame is translated by itself. */
    private fun project(lines: List<String>): MediaProjectionService.MediaProjectionBinder {
        Host.start("en", "es")
        val request = Intent(Host.app, ProjectionPermissionActivity::class.java).putExtra("requestPermission", true)
        service = Host.answerCapture(true, request)!!
        Host.showScreen(service, lines)
        return service.onBind(Intent()) as MediaProjectionService.MediaProjectionBinder
    }

    @Test
    fun partTranslationFindsTheBlockNearAPoint() {
        val binder = project(listOf("The cat is black"))
        binder.startScreenshotParse()
        // (60, 110) falls on the first line, which Host.showScreen draws from x = 10 with its
        // baseline at y = 120.
        val block = binder.detectText(60, 110)!!
        assertEquals("The cat is black", block.text)
        // A point 10 px left of and below the block still finds it; a point 11 px away does not.
        assertNotNull(binder.detectText(block.rect.left - 10, block.rect.bottom + 10))
        assertNull(binder.detectText(block.rect.left - 11, block.rect.top))
        assertNull(binder.detectText(block.rect.right, block.rect.bottom + 11))
        binder.cancelScreenshotParse()
        // Cancelling drops the parsed blocks, and so does the detect-text stop action sent as a
        // start command.
        assertNull(binder.detectText(60, 110))
        binder.startScreenshotParse()
        service.onStartCommand(Intent("action_detect_text_stop"), 0, 2)
        assertNull(binder.detectText(60, 110))
    }

    @Test
    fun cancelDropsALateResult() {
        val binder = project(listOf("The cat is black"))
        val parse = thread { binder.startScreenshotParse() }
        // Polls until the parse has spawned a tesseract child process or has ended, so the cancel
        // lands while recognition is running.
        while (parse.isAlive && ProcessHandle.current().children().noneMatch { it.info().command().orElse("").endsWith("tesseract") }) {
            Thread.sleep(1)
        }
        Host.idle(10)
        binder.cancelScreenshotParse()
        // The thread is still alive, so the cancel came before the result, and the result that
        // arrives afterwards must not be kept.
        assertTrue(parse.isAlive)
        parse.join()
        assertNull(binder.detectText(60, 110))
    }

    @Test
    fun snapshotTranslatesTheCurrentFrame() {
        Host.start("en", "es")
        GlobalTranslateApi.startGlobalTranslate(Host.app, FLAG_TYPE_SCREENSHOT_ONLY)
        Host.idle()
        val service = Host.answerCapture(true)!!
        Host.showScreen(service, listOf("The cat is black"))
        assertNotNull(Host.nextPage())
        Host.showScreen(service, listOf("Good morning"))
        GlobalTranslateApi.startGlobalTranslate(Host.app, FLAG_TYPE_SCREENSHOT_ONLY)
        Host.idle()
        // The second request, made while the projection runs, goes out as a snapshot start command
        // rather than a new permission request. It translates the frame now on screen, not the
        // first one.
        val snapshot = generateSequence { shadowOf(Host.app).nextStartedService }.first { it.action == "action_capture_snapshot" }
        service.onStartCommand(snapshot, 0, 2)
        assertEquals(listOf("Buenos días"), Host.shown(Host.nextPage()!!))
    }

    @Test
    fun timerStopsTheProjectionAndActivityPushesItBack() {
        val binder = project(emptyList())
        // With a one-minute timer, the detectText call at 50 s counts as activity. At 70 s the
        // projection is still recording; at 120 s, 70 s after that call, it has stopped.
        GlobalTranslateApi.setTimeDownMinute(1)
        Host.advance(50)
        binder.detectText(0, 0)
        Host.advance(20)
        assertTrue(MediaProjectionService.isRecording)
        Host.advance(50)
        assertFalse(MediaProjectionService.isRecording)
    }

    @Test
    fun projectionStoppedFromOutsideReportsDoneAndReleases() {
        project(emptyList())
        assertNotNull(shadowOf(service).lastForegroundNotification.smallIcon)
        Host.clear()
        // Calls onStop on the callback the service registered through the fake token, as the
        // system would.
        Host.projectionCallback!!.javaClass.getMethod("onStop").apply { isAccessible = true }.invoke(Host.projectionCallback)
        assertTrue(Host.waitUntil { Host.reader(service) == null })
        assertEquals(listOf(GlobalTranslateApi.FLAT_CODE_TRANSLATE_DONE), Host.codes)
        assertFalse(MediaProjectionService.isRecording)
    }

    @Test
    fun stoppingTheServiceReleasesTheProjection() {
        project(emptyList())
        service.onDestroy()
        assertTrue(Host.waitUntil { Host.reader(service) == null })
        assertFalse(MediaProjectionService.isRecording)
    }
}
