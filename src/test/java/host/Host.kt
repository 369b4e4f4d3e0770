/*
 * Stands in for the host app and the device. It starts a fresh API whose callback records codes
 * and messages, fakes a connected AccessService window, answers the capture request with a proxy
 * projection token, draws text onto the projection's surface and opens the result page the
 * translation starts. Its state is shared across tests, so start and clear must run before a test
 * relies on codes, messages or static service flags. idle, advance and waitUntil move looper time
 * and real time together, because background work posts back to the main thread.
 */
package host

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.view.accessibility.AccessibilityNodeInfo
import android.media.ImageReader
import android.os.Binder
import android.os.Bundle
import android.os.IInterface
import android.os.Looper
import android.widget.FrameLayout
import android.widget.TextView
import com.cylerex.inner.media.projection.MediaProjectionService
import com.cylerex.inner.media.projection.ui.EvdaTraActivity
import com.cylerex.inner.media.projection.ui.ProjectionPermissionActivity
import com.cylerex.inner.overlay.R
import com.cylerex.inner.overlay.service.AccessService
import com.cylerex.open.global.GlobalTranslateApi
import connection.ServiceConnectionHolder
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.lang.reflect.Proxy
import java.time.Duration

/** Plays the host app, the user and the screen for the tests and the example. */
object Host {
    val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * Every code the API callback reports, in order; messages holds the matching message at the
     * same index.
     */
    val codes = ArrayList<Int>()
    /** The system's side of the projection: onStop() ends it from outside. */
    var projectionCallback: Any? = null
    /**
     * The last page opened by open, so a test can drive its lifecycle, for example destroy it.
     */
    var page: ActivityController<EvdaTraActivity>? = null
    val messages = ArrayList<String?>()

    /** A fresh API, as a host app starts it, with [source] → [target]. */
    fun start(source: String? = "en", target: String? = "es") {
        // Destroy comes first because a second init without it keeps the old setup. The static
        // flags below are reset because they outlive a test.
        GlobalTranslateApi.destroy()
        GlobalTranslateApi.init("key", "secret") { code, msg -> codes += code; messages += msg }
        GlobalTranslateApi.impl?.bitmapTranslator = null
        MediaProjectionService.isRecording = false
        AccessService.instance = null
        ServiceConnectionHolder.packageNames.value = emptySet()
        clear()
        GlobalTranslateApi.setLanguageTag(source, target)
    }

    fun clear() {
        codes.clear()
        messages.clear()
    }

    /** A connected AccessService whose active window shows [texts], one line each, from [pkg]. */
    fun accessWindow(texts: List<String>, pkg: (Int) -> String = { "com.host" }): AccessService {
        val service = Robolectric.setupService(AccessService::class.java)
        // onServiceConnected is invoked by reflection, as the system would do on connection.
        AccessService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(service)
        val root = AccessibilityNodeInfo.obtain()
        texts.forEachIndexed { i, text ->
            val node = AccessibilityNodeInfo.obtain()
            node.text = text
            node.packageName = pkg(i)
            // Node i spans y = 40 + 60i to 70 + 60i, so the third line sits from 160 to 190.
            node.setBoundsInScreen(Rect(10, 40 + i * 60, 300, 70 + i * 60))
            shadowOf(root).addChild(node)
        }
        shadowOf(service).setRootInActiveWindow(root)
        return service
    }

    /** Runs the main looper, [ms] of clock and what background threads post back meanwhile. */
    fun idle(ms: Long = 0) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    }

    /** Lets [seconds] of clock pass in steps, so that background threads keep up. */
    fun advance(seconds: Int) = repeat(seconds) {
        idle(1000)
        Thread.sleep(5)
    }

    /**
     * Polls done with 20 ms real sleeps and 50 ms looper steps, and returns false once the given
     * seconds of real time have passed.
     */
    fun waitUntil(seconds: Int = 60, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!done()) {
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(20)
            idle(50)
        }
        return true
    }

    /** The capture grant's data: a projection token that MediaProjectionManager accepts. */
    private fun grant(): Intent {
        val iface = Class.forName("android.media.projection.IMediaProjection")
        val binder = Binder()
        // Answers the IMediaProjection calls the platform makes: video is allowed, audio and
        // secure video are not, flags pass through, and start keeps the stop callback for tests.
        val token = Proxy.newProxyInstance(iface.classLoader, arrayOf(iface)) { _, method, args ->
            when (method.name) {
                "canProjectVideo", "isValid" -> true
                "canProjectAudio", "canProjectSecureVideo" -> false
                "applyVirtualDisplayFlags" -> args[0]
                "getTaskId" -> -1
                "start" -> { projectionCallback = args[0]; null }
                "asBinder" -> binder
                else -> null
            }
        }
        // Attached as a local interface, so queryLocalInterface on the binder returns the proxy
        // itself.
        binder.attachInterface(token as IInterface, iface.name)
        return Intent().putExtras(Bundle().apply { putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder) })
    }

    /** The user answers the capture request that ProjectionPermissionActivity makes. */
    fun answerCapture(allow: Boolean, request: Intent = shadowOf(app).nextStartedActivity): MediaProjectionService? {
        check(request.component?.className == ProjectionPermissionActivity::class.java.name) { "no capture request: $request" }
        val activity = Robolectric.buildActivity(ProjectionPermissionActivity::class.java, request).setup().get()
        // Answers the screen-capture request the activity made, with the fake grant or with a
        // cancel.
        val asked = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(asked, if (allow) Activity.RESULT_OK else Activity.RESULT_CANCELED, if (allow) grant() else null)
        idle(500)
        // Skips other started services; the result is null when the activity started no projection
        // service.
        val serviceIntent = generateSequence { shadowOf(app).nextStartedService }
            .firstOrNull { it.component?.className == MediaProjectionService::class.java.name } ?: return null
        return Robolectric.buildService(MediaProjectionService::class.java, serviceIntent).create().startCommand(0, 1).get()
    }

    fun reader(service: MediaProjectionService): ImageReader? =
        MediaProjectionService::class.java.getDeclaredField("imageReader").apply { isAccessible = true }.get(service) as ImageReader?

    /** The screen shows [lines] of black text on white, below the status bar. */
    fun showScreen(service: MediaProjectionService, lines: List<String>) {
        // The surface exists only once the service has created its ImageReader and is recording.
        check(waitUntil { reader(service) != null && MediaProjectionService.isRecording }) { "no projection" }
        val surface = reader(service)!!.surface
        val canvas = surface.lockHardwareCanvas()
        canvas.drawColor(Color.WHITE)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; textSize = 30f }
        // Baselines fall at 120 + 80i, for example 200 for the second line.
        lines.forEachIndexed { i, line -> canvas.drawText(line, 10f, 120f + i * 80f, paint) }
        surface.unlockCanvasAndPost(canvas)
    }

    /** The page that ResultDisplay.show opened, once the capture has been read. */
    fun nextPage(seconds: Int = 60): EvdaTraActivity? {
        var intent: Intent? = null
        waitUntil(seconds) {
            // Started activities that are not the page are popped and discarded while waiting.
            intent = shadowOf(app).nextStartedActivity?.takeIf { it.component?.className == EvdaTraActivity::class.java.name }
            intent != null
        }
        return intent?.let { open(it) }
    }

    fun open(intent: Intent): EvdaTraActivity {
        page = Robolectric.buildActivity(EvdaTraActivity::class.java, intent).setup()
        idle(100)
        return page!!.get()
    }

    fun shown(page: EvdaTraActivity): List<String> {
        val layout = page.findViewById<FrameLayout>(R.id.result_layout)
        // Assumes every child of the result layout is a TextView.
        return (0 until layout.childCount).map { (layout.getChildAt(it) as TextView).text.toString() }
    }
}
