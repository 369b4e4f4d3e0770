/*
 * Chooses a readable text colour for a region of a bitmap by sampling its pixels' luminance.
 */
package app.ocr.translate

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import androidx.core.graphics.ColorUtils
import kotlin.math.max

object BitmapColorUtils {
    /**
     * Black on a light background, white on a dark one, judged by the mean luminance of a grid of
     * samples over [area] (the whole bitmap when null).
     */
    fun textColorFor(bitmap: Bitmap, area: Rect?): Int {
        // rect starts as the whole bitmap and is clipped to area in place by intersect, and no
        // overlap at all returns black.
        val rect = Rect(0, 0, bitmap.width, bitmap.height)
        if (area != null && !rect.intersect(area)) return Color.BLACK
        // The steps sample about a 16 by 16 grid: a 320 px wide region steps 20 px for 16 columns,
        // and one narrower than 16 px steps 1 and reads every column.
        val stepX = max(1, rect.width() / 16)
        val stepY = max(1, rect.height() / 16)
        var sum = 0.0
        var count = 0
        for (y in rect.top until rect.bottom step stepY) {
            for (x in rect.left until rect.right step stepX) {
                sum += ColorUtils.calculateLuminance(bitmap.getPixel(x, y))
                count++
            }
        }
        // 0.179 is where black and white text have the same contrast.
        return if (count == 0 || sum / count > 0.179) Color.BLACK else Color.WHITE
    }
}
