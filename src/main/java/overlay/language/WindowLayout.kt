/*
 * Fixes an overlay window to the bottom edge at full width, raised by the float bottom margin,
 * then adds the view to the window manager or, if already attached, updates its layout.
 */
package overlay.language

import android.content.Context.WINDOW_SERVICE
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import com.cylerex.overlay.lib.R

fun WindowManager.LayoutParams.addOrUpdateView(menuView: View) {
    width = WindowManager.LayoutParams.MATCH_PARENT
    height = WindowManager.LayoutParams.WRAP_CONTENT
    gravity = Gravity.BOTTOM
    x = 0
    y = menuView.context.resources.getDimensionPixelOffset(R.dimen.ft_float_bottom_margin)
    val wm = menuView.context.getSystemService(WINDOW_SERVICE) as WindowManager
    try {
        // Checking attachment avoids the error addView raises for a view that is already in a
        // window; failures are printed, not thrown.
        if (!menuView.isAttachedToWindow) {
            wm.addView(menuView, this)
        } else {
            wm.updateViewLayout(menuView, this)
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
