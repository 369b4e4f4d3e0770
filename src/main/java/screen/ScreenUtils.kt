/*
 * Screen helpers that read the system status bar height and hit-test a point against a rect.
 */
package screen

import android.content.Context
import com.cylerex.inner.overlay.ocr.SerializableRect

fun getStatusBarHeight(context: Context): Int {
    val resourceId = context.resources.getIdentifier("status_bar_height", "dimen", "android")
    return context.resources.getDimension(resourceId).toInt()
}

fun isPointNearRect(rect: SerializableRect, x: Int, y: Int): Boolean {
    val padding = 10
    // The bounds are widened by 10 on each side and are inclusive, so with left 100, x 90 hits and
    // x 89 misses.
    return x in (rect.left - padding)..(rect.right + padding) &&
            y in (rect.top - padding)..(rect.bottom + padding)
}
