package screen

import android.graphics.Bitmap
import android.media.Image
import log.AppLog

fun Image.toBitmap(): Bitmap {
    val planes = this.planes
    val buffer = planes[0].buffer
    val pixelStride = planes[0].pixelStride
    val rowStride = planes[0].rowStride
    // With width 1080, pixelStride 4 and rowStride 4352, rowPadding is 32 and newWidth is 1088.
    // The bitmap keeps those columns.
    val rowPadding = rowStride - pixelStride * width

    // widen the bitmap by the row padding so the buffer fits row by row
    val newWidth = width + rowPadding / pixelStride

    AppLog.log("toBitmap: newWidth = $newWidth, width = $width, height = $height")
    val bitmap = Bitmap.createBitmap(newWidth, height, Bitmap.Config.ARGB_8888)
    bitmap.copyPixelsFromBuffer(buffer)

    return bitmap
}
