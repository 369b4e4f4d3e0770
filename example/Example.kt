/*
 * Plays every outside party of the library's translation flow under Robolectric and prints what
 * comes out. translateTheScreen reads its inputs from system properties and starts Host with the
 * language pair. For via=app it first registers an in-process FullTranslateService binder for the
 * bind. It then starts the translation in screenshot or accessibility mode, idles, answers the
 * capture and shows the lines when a capture is used, and reads the next result page.
 * menuInAWindow puts a MenuView holding a key-listening floating layout into an overlay window,
 * then reports its size, position and back-key handling after a configuration broadcast.
 */
package example

import android.content.ComponentName
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import com.cylerex.inner.overlay.R
import com.cylerex.inner.overlay.aidl.FullTranslateService
import com.cylerex.inner.overlay.view.menu.MenuView
import com.cylerex.inner.overlay.view.overlay.WrapConstraintLayout
import com.cylerex.open.global.GlobalTranslateApi
import host.Host
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The README's example, under Robolectric: it plays a host app that calls GlobalTranslateApi, the
 * user who grants the screen capture, and the screen that shows the text, then prints what the
 * result page lays over it. Input: -Dtext="line|line" -Dfrom=en -Dto=es, and -Dvia=capture (the
 * default), app (the translator package's FullTranslateService takes the bind, in this process) or
 * access (AccessService reads the window instead of a capture).
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun translateTheScreen() {
        // Lines are split on "|", so the default gives two screen lines, "The cat is black" and
        // "Good morning", each expected as one node of the page.
        val lines = System.getProperty("text", "The cat is black|Good morning").split("|")
        val via = System.getProperty("via", "capture")
        Host.start(System.getProperty("from", "en"), System.getProperty("to", "es"))
        if (via == "app") {
            val translator = Robolectric.buildService(FullTranslateService::class.java).create().get()
            // These are the same three extras ServiceBinder.bind puts on its intent, and
            // referrener names the host package as TranslateBinder's referrer.
            val bind = Intent().putExtra("app_key", "key").putExtra("app_secret", "secret").putExtra("referrener", Host.app.packageName)
            val binder = translator.onBind(bind)
            // The shadow application hands this binder to any bindService aimed at that component,
            // so the library's bind reaches the service created above in this process.
            shadowOf(Host.app).setComponentNameAndServiceForBindService(ComponentName("com.zaz.translate", FullTranslateService::class.java.name), binder)
        }
        if (via == "access") Host.accessWindow(lines)
        // Only the two exclusive modes are used, so via=access never falls back to a capture and
        // the other modes never read the window.
        val flag = if (via == "access") GlobalTranslateApi.FLAG_TYPE_ACCESSIBILITY_ONLY else GlobalTranslateApi.FLAG_TYPE_SCREENSHOT_ONLY
        GlobalTranslateApi.startGlobalTranslate(Host.app, flag)
        Host.idle()
        // In accessibility mode the text was already placed in the window, so there is no capture
        // to grant.
        if (via != "access") Host.showScreen(Host.answerCapture(true)!!, lines)
        // A null page ends the test with a message rather than a failure.
        val page = Host.nextPage() ?: return println("No text was found on the screen.")
        page.nodes?.forEach { println("${it.originalText} -> ${it.translatedText} at ${it.bounds}") }
        println("Host heard: ${Host.codes}")
    }

    /** The floating menu in an overlay window: it follows a configuration change and hears keys first. */
    @Test
    fun menuInAWindow() {
        val menu = MenuView(Host.app)
        val floating = WrapConstraintLayout(Host.app, null).apply { id = R.id.floating_menu }
        // The listener returns true only for the back key, which the dispatch at the end checks.
        floating.onKeyCustomListener = View.OnKeyListener { _, code, _ -> code == KeyEvent.KEYCODE_BACK }
        menu.addView(floating, FrameLayout.LayoutParams(100, 100))
        Host.app.getSystemService(WindowManager::class.java)!!
            .addView(menu, WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY))
        Host.idle()
        // The broadcast is sent after the first idle so the menu is already attached to the window
        // when the change arrives.
        Host.app.sendBroadcast(Intent(Intent.ACTION_CONFIGURATION_CHANGED))
        Host.idle()
        println("Window ${menu.layoutParams.width}x${menu.layoutParams.height}, menu at (${floating.x}, ${floating.y})")
        println("Back consumed by the menu: ${floating.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))}")
    }
}
