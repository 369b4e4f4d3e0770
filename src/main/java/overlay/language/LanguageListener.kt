package overlay.language

import android.content.Context

/** Hears the language panel: its action button and a new pair of languages. */
interface LanguageListener {
    fun onOpenHiTranslate(context: Context, f: String?, t: String?)

    fun onLanguageSelected(fromLanguageCode: String, toLanguageCode: String)
}
