/*
 * Opens EvdaTraActivity with the result blocks and display flags, and answers two questions about
 * the current configuration.
 */
package evdatra

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import com.cylerex.inner.media.projection.ui.EvdaTraActivity

/**
 * Opens the result page with the blocks and the extras EvdaTraActivity reads.
 */
object ResultDisplay {
    fun show(context: Context, blocks: ArrayList<TranslatedBlock>, isCropStatusBar: Boolean, isFromAccessibility: Boolean) {
        // FLAG_ACTIVITY_NEW_TASK lets the page start from a service or application context, as
        // TranslateImpl does.
        val intent = Intent(context, EvdaTraActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putParcelableArrayListExtra("nodes", blocks)
            .putExtra("orientation_portrait", isPortrait(context))
            .putExtra("isCropStatusBar", isCropStatusBar)
            .putExtra("is_accessibility_from", isFromAccessibility)
        context.startActivity(intent)
    }

    fun isDarkMode(context: Context): Boolean =
        context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES

    fun isPortrait(context: Context): Boolean =
        context.resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE
}
