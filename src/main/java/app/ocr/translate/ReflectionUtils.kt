/*
 * Reflection and display helpers: findMethod looks up a method by name and exact parameter types,
 * first among public methods and then among the class's own declared ones, and getScreenRect
 * builds a rectangle at the origin sized to the display.
 */
package app.ocr.translate

import android.content.Context
import android.graphics.Point
import android.graphics.Rect
import android.text.TextUtils
import android.util.Log
import android.view.WindowManager
import java.lang.reflect.Method

object ReflectionUtils {

    fun findMethod(cls: Class<*>?, name: String?, vararg params: Class<*>): Method? {
        if (cls == null) {
            return null
        }

        // Find from public methods
        val methods = cls.methods
        // A name match only triggers the exact lookup; a mismatched parameter list prints the
        // exception, and the loop tries again for the next method with the same name.
        for (m in methods) {
            if (TextUtils.equals(m.name, name)) {
                try {
                    return cls.getMethod(name, *params).also { it.isAccessible = true }
                } catch (e: NoSuchMethodException) {
                    e.printStackTrace()
                }
            }
        }

        // Find from declared methods
        val declaredMethods = cls.declaredMethods
        for (m in declaredMethods) {
            if (TextUtils.equals(m.name, name)) {
                try {
                    return cls.getDeclaredMethod(name, *params).also { it.isAccessible = true }
                } catch (e: NoSuchMethodException) {
                    e.printStackTrace()
                }
            }
        }

        return null
    }

    fun getScreenRect(context: Context): Rect {
        val defaultWidth = context.resources.displayMetrics.widthPixels
        // Height comes from the display's real size, which includes system bars, while width comes
        // from display metrics; on any exception the metrics height is used.
        val defaultHeight: Int = try {
            val windowManager: WindowManager =
                context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val point = Point()
            windowManager.defaultDisplay.getRealSize(point)
            point.y
        } catch (e: Exception) {
            Log.w("Hi-GT_SkyCar", "getHeight", e)
            context.resources.displayMetrics.heightPixels
        }

        return Rect(0, 0, defaultWidth, defaultHeight)
    }
}
