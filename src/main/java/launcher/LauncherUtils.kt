/*
 * Finds the package of the home screen app through PackageManager.
 */
package launcher

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

object LauncherUtils {
    /** The package of the home app, or null when none is set. */
    fun defaultLauncher(context: Context): String? {
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        // A missing match or activityInfo gives null.
        return context.packageManager.resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY)
            ?.activityInfo?.packageName
    }
}
