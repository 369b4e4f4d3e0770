/*
 * Builds the fixed set of languages the wheels show.
 */
package overlay.language

import java.util.Locale

/** The languages the wheels offer: each code with its display name from Locale. */
class LanguageData {
    private val languages: ArrayList<LanguageBean> by lazy {
        // Built on first use, with names in the default locale of that moment: "es" shows as
        // "Spanish" on an English device.
        CODES.mapTo(ArrayList()) { LanguageBean(Locale.forLanguageTag(it).displayName, it) }
    }

    fun sourceLanguages(): ArrayList<LanguageBean> = languages

    /**
     * Both lists are the same instance, so changing one changes the other.
     */
    fun targetLanguages(): ArrayList<LanguageBean> = languages

    private companion object {
        val CODES = listOf("en", "es", "fr", "de", "it", "pt", "ru", "zh", "ja", "ko", "ar", "hi")
    }
}
