/*
 * Robolectric tests for small helpers of the overlay and translation code: menu layout after a
 * configuration broadcast, key interception, wheel input by drag and by channel, the keyboard
 * entry into the capture activity, the log switch, reflective method lookup and bitmap cropping.
 * Each test builds its views or calls on Host.app and runs the main looper through Host.idle, so
 * posted work has finished before the asserts.
 */
package app.ocr.translate

import android.graphics.Bitmap
import android.os.SystemClock
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import app.wheel.flow.WheelChannelSender
import com.cylerex.inner.media.projection.ui.ProjectionPermissionActivity
import com.cylerex.inner.overlay.R
import com.cylerex.inner.overlay.view.menu.MenuView
import com.cylerex.inner.overlay.view.overlay.WrapConstraintLayout
import com.cylerex.inner.overlay.view.wheel.GTWheelView
import com.cylerex.open.global.GlobalTranslateApi
import host.Host
import kotlinx.coroutines.runBlocking
import log.AppLog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import utils.ScreenUtils

@RunWith(RobolectricTestRunner::class)
class HelpersTest {
    /**
     * Adds the view to the window manager as an overlay and idles, so it is attached, measured and
     * laid out before the test uses it.
     */
    private fun <T : View> inWindow(view: T): T {
        Host.app.getSystemService(WindowManager::class.java)!!
            .addView(view, WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY))
        Host.idle()
        return view
    }

    @Test
    fun menuFollowsTheScreenOnAConfigurationChange() {
        val menu = MenuView(Host.app)
        val floating = View(Host.app).apply { id = R.id.floating_menu }
        menu.addView(floating, FrameLayout.LayoutParams(10, 10))
        inWindow(menu)
        // After the broadcast the menu fills the physical screen, and the floating child is placed
        // from the gt_dp276 size: centred horizontally and a third of the spare height down. For
        // example, w = 1080 and size = 276 give x = 402.
        Host.app.sendBroadcast(android.content.Intent(android.content.Intent.ACTION_CONFIGURATION_CHANGED))
        Host.idle()
        val w = ScreenUtils.screenWidth(Host.app)
        val h = ScreenUtils.screenHeight(Host.app)
        val size = Host.app.resources.getDimension(R.dimen.gt_dp276).toInt()
        assertEquals(w, menu.layoutParams.width)
        assertEquals(h, menu.layoutParams.height)
        assertEquals((w - size) / 2f, floating.x)
        assertEquals((h - size) / 3f, floating.y)
    }

    @Test
    fun keyListenerSeesKeysFirstAndMayConsumeThem() {
        val layout = WrapConstraintLayout(Host.app, null)
        val seen = ArrayList<Int>()
        // Records every code and consumes only BACK, so dispatchKeyEvent returns true for BACK and
        // false for A, while both codes reach the listener in order.
        layout.onKeyCustomListener = View.OnKeyListener { _, code, _ -> seen += code; code == KeyEvent.KEYCODE_BACK }
        assertTrue(layout.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertFalse(layout.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)))
        assertEquals(listOf(KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_A), seen)
    }

    @Test
    fun wheelMovesByDragAndByItsChannel() {
        val wheel = inWindow(GTWheelView<Any>(Host.app))
        wheel.setData(listOf("a", "b", "c", "d"))
        // One send over the wheel's channel moves the selection from 0 to 1.
        runBlocking { WheelChannelSender(wheel).send() }
        Host.idle()
        assertEquals(1, wheel.selectedItemPosition)
        val now = SystemClock.uptimeMillis()
        // An 80 px upward drag over one second, ending in UP, moves the selection two more items,
        // to 3.
        wheel.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0f, 100f, 0))
        wheel.onTouchEvent(MotionEvent.obtain(now, now + 500, MotionEvent.ACTION_MOVE, 0f, 20f, 0))
        wheel.onTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_UP, 0f, 20f, 0))
        assertEquals(3, wheel.selectedItemPosition)
        // Once the channel is closed, a send must still return without throwing, or the test
        // fails.
        wheel.eventChannel.close()
        runBlocking { WheelChannelSender(wheel).send() }
    }

    @Test
    fun keyboardEntryClosesAndStartsTheTranslation() {
        Host.start()
        GlobalTranslateApi.startGlobalTranslateKeyboard(Host.app)
        // The API's first launch is the keyboard entry. The activity built from it finishes at
        // once and, after idling, starts itself again as a plain capture request without the
        // keyboard extra.
        val entry = shadowOf(Host.app).nextStartedActivity
        assertTrue(entry.getBooleanExtra("keyboard", false))
        assertTrue(Robolectric.buildActivity(ProjectionPermissionActivity::class.java, entry).setup().get().isFinishing)
        Host.idle()
        val request = shadowOf(Host.app).nextStartedActivity
        assertEquals(ProjectionPermissionActivity::class.java.name, request.component?.className)
        assertFalse(request.hasExtra("keyboard"))
    }

    @Test
    fun logSwitchesOnAndOff() {
        GlobalTranslateApi.setLogEnable(false)
        AppLog.d("Switch", "quiet")
        GlobalTranslateApi.setLogEnable(true)
        AppLog.d("Switch", "heard")
        // Only the message logged while logging is enabled reaches the log, under the tag with its
        // Hi-GT_ prefix.
        assertEquals(listOf("heard"), ShadowLog.getLogsForTag("Hi-GT_Switch").map { it.msg })
    }

    @Test
    fun reflectionFindsPublicAndDeclaredMethods() {
        assertNotNull(ReflectionUtils.findMethod(String::class.java, "substring", Int::class.java))
        // runOnMainThread is looked up on BitmapTextTranslator itself. A wrong parameter type or a
        // null class gives null instead of throwing.
        assertNotNull(ReflectionUtils.findMethod(BitmapTextTranslator::class.java, "runOnMainThread", Runnable::class.java))
        assertNull(ReflectionUtils.findMethod(String::class.java, "substring", Bitmap::class.java))
        assertNull(ReflectionUtils.findMethod(null, "substring"))
        val screen = ReflectionUtils.getScreenRect(Host.app)
        // Width comes from the display metrics, but height comes from the physical mode size.
        assertEquals(Host.app.resources.displayMetrics.widthPixels, screen.width())
        assertEquals(ScreenUtils.screenHeight(Host.app), screen.height())
    }

    @Test
    fun cropperClampsToTheBitmapOrGivesNull() {
        val bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)
        // Asking for 300 rows from y = 20 on a 100-row bitmap is clamped to 100 − 20 = 80 rows.
        // Starting at y = 100 leaves no rows, so the result is null.
        val cropped = BitmapCropper.cropBitmap(bitmap, 0, 20, 100, 300, false)!!
        assertEquals(100 to 80, cropped.width to cropped.height)
        assertNull(BitmapCropper.cropBitmap(bitmap, 0, 100, 100, 10, false))
    }
}
