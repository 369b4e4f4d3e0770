/*
 * The callback of the language panel: the open action may pass null codes, while a selection
 * always carries both.
 */
package overlay.language

import android.content.Context

/** Hears the language panel: its action button and a new pair of languages. */
interface LanguageListener {
    fun onOpenHiTranslate(context: Context, fromLanguageCode: String?, toLanguageCode: String?)

    fun onLanguageSelected(fromLanguageCode: String, toLanguageCode: String)
}
