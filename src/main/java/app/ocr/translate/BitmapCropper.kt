/*
 * Cuts a rectangle out of a bitmap, clamping the requested width and height to what remains right
 * of x and below y, and can recycle the source once the copy exists.
 */
package app.ocr.translate

import android.graphics.Bitmap
import android.util.Log
import log.AppLog

object BitmapCropper {

    const val BLUR_SCALE = 0.1f

    const val BLUR_RADIUS = 25f

    fun cropBitmap(
        bitmap: Bitmap,
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        recycle: Boolean,
    ): Bitmap? {
        val bitmapWidth = bitmap.width
        val bitmapHeight = bitmap.height
        // Example: a 1080x2400 bitmap with y = 80 gives cropHeight 2320, so a requested height of
        // 2320 stays 2320 and a requested 2400 is clamped to 2320.
        val cropWidth = bitmapWidth - x
        val realWidth = if (cropWidth < width) cropWidth else width
        val cropHeight = bitmapHeight - y
        val realHeight = if (cropHeight < height) cropHeight else height

        // Returns null, after logging, when x or y lies at or beyond the bitmap edge or the
        // requested size is not positive.
        if (cropWidth < realWidth ||
            cropHeight < realHeight ||
            realWidth <= 0 ||
            realHeight <= 0
        ) {
            Log.e(
                "Hi-GT_SkyCar",
                "cropBitmap failed!!! w = $bitmapWidth, h = $bitmapHeight, w-x=$cropWidth, width = " +
                        "$realWidth; h-y=$cropHeight, height = $realHeight"
            )
            return null
        }

        if (AppLog.isDebug) {
            Log.i("Hi-GT_SkyCar", "cropBitmap, x = $x, y = $y, width = $realWidth, height = $realHeight")
        }

        // Cropping
        val result = Bitmap.createBitmap(bitmap, x, y, realWidth, realHeight, null, false)

        // The source is recycled only after createBitmap has produced the result, and only when
        // the caller passes recycle = true.
        if (!bitmap.isRecycled && recycle) {
            // 回收原图
            bitmap.recycle()
        }
        return result
    }
}
