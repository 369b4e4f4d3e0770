/*
 * Resolves the source and target language codes, in order of priority: the value set on
 * GlobalTranslateApi, then the saved preference, then a fixed default.
 */
package language

import com.cylerex.open.global.GlobalTranslateApi
import com.cylerex.translate.kv.KeyValue
import java.util.Locale

/**
 * The chosen languages: the ones set through GlobalTranslateApi.setLanguageTag, else the saved
 * ones, else "auto" for the source and the device language for the target.
 */
object LanguageConfig {
    fun getSourceLanguage(): String = GlobalTranslateApi.sourceLanguage
        ?: KeyValue.defaultSharedPrefer()?.getString("KEY_LANGUAGE_FROM", null)
        ?: "auto"

    /**
     * On a device set to Spanish with nothing chosen or saved, the target is "es".
     */
    fun getTargetLanguage(): String = GlobalTranslateApi.targetLanguage
        ?: KeyValue.defaultSharedPrefer()?.getString("KEY_LANGUAGE_TO", null)
        ?: Locale.getDefault().language
}
