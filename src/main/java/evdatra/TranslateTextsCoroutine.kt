/*
 * With refreshOnly, it only redraws the given items. Otherwise, on an IO thread, it sends every
 * node's original text to GlobalTranslateApi, writes the results back into nodes by index and
 * redraws on the main thread. Missing nodes, a size mismatch or no result all end in
 * failAndFinish.
 */
package evdatra

import androidx.lifecycle.lifecycleScope
import com.cylerex.inner.media.projection.ui.EvdaTraActivity
import com.cylerex.open.global.GlobalTranslateApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

suspend fun EvdaTraActivity.translateTextsCoroutine(
    refreshOnly: Boolean,
    items: ArrayList<TranslatedBlock>,
    actionID: String
) {
    // Refresh mode draws the passed items and makes no translation call.
    if (refreshOnly) {
        showResults(resultGroupLayout, items)
        return
    }

    withContext(Dispatchers.IO) {
        val sourceTexts = nodes?.map { it.originalText } ?: run {
            failAndFinish()
            return@withContext
        }

        val job = GlobalTranslateApi.impl?.translateTextArray(applicationContext, sourceTexts, actionID)
            ?.let {
                // Results are matched to nodes by position, so 3 nodes with 2 results fails
                // instead of shifting the texts.
                if (nodes?.size != it.size) {
                    failAndFinish()
                    return@withContext
                }

                for (i in 0 until it.size)
                    nodes?.get(i)?.translatedText = it[i]

                // refresh on UI thread
                lifecycleScope.launch(Dispatchers.Main) {
                    showResults(resultGroupLayout, nodes)
                }
            }

        // The job is null when there is no impl or translateTextArray returns null.
        if (job == null)
            failAndFinish()
    }
}
