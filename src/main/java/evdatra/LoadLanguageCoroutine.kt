/*
 * Shows the language selection panel without blocking the caller. It reads the source and target
 * languages on an IO thread and sets isTranslating to block repeat calls. It then switches to the
 * main thread, creates the LanguageOverlay once and shows it anchored to bottomBarLayout.
 */
package evdatra

import com.cylerex.inner.media.projection.ui.EvdaTraActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import language.LanguageConfig
import log.AppLog
import overlay.language.LanguageOverlay

suspend fun EvdaTraActivity.loadLanguageCoroutine() =
    withContext(Dispatchers.IO) {
        AppLog.logi("testSky", "showFloatLanguageView, isShowed:$isTranslating")
        // A call made while isTranslating is already true does nothing, so the panel is not opened
        // twice.
        if (isTranslating) return@withContext
        val src = LanguageConfig.getSourceLanguage()
        val dst = LanguageConfig.getTargetLanguage()

        AppLog.logi("testSky", "showFloatLanguageView, src:$src, dst:$dst, isShowed:$isTranslating")
        isTranslating = true
        withContext(Dispatchers.Main) {
            AppLog.logi("testSky", "show, src:$src, dst:$dst, isShowed:$isTranslating")
            // The flag is checked again after the thread switch, so the panel is not shown if
            // isTranslating was cleared in between.
            if (!isTranslating) return@withContext
            if (translatePanel == null) {
                translatePanel = LanguageOverlay()
            }
            translatePanel?.show(
                this@loadLanguageCoroutine,
                bottomBarLayout,
                src,
                dst,
                this@loadLanguageCoroutine,
                true
            )
        }
    }
