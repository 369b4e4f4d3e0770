/*
 * Reads the default display through WindowManager for its physical mode size and rotation, and the
 * resource configuration for orientation; every call fetches the display afresh, so nothing is
 * cached.
 */
package utils

import android.content.Context
import android.content.res.Configuration
import android.view.Display
import android.view.Surface
import android.view.WindowManager

/**
 * The screen's size in its natural orientation, and how it is turned now.
 */
object ScreenUtils {
    private fun display(context: Context): Display =
        (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay

    fun screenWidth(context: Context): Int = display(context).mode.physicalWidth

    fun screenHeight(context: Context): Int = display(context).mode.physicalHeight

    /**
     * True for a quarter turn either way, when the physical width runs vertically on screen.
     */
    fun isRotated(context: Context): Boolean =
        display(context).rotation.let { it == Surface.ROTATION_90 || it == Surface.ROTATION_270 }

    fun isLandscape(context: Context): Boolean =
        context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
}
