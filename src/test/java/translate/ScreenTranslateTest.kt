/*
 * Drives the screenshot-only global translation flow under Robolectric through the Host harness.
 * Each test starts Host with a source and target language (or nulls), starts the translation,
 * answers the screen-capture request and then checks the pages, their shown texts and Host.codes.
 * The capture helper fixes the order these steps need: start, Host.idle(), then answer the capture
 * and show the given lines as the screen.
 */
package translate

import com.cylerex.open.global.GlobalTranslateApi
import com.cylerex.open.global.GlobalTranslateApi.FLAG_TYPE_SCREENSHOT_ONLY
import com.cylerex.open.global.GlobalTranslateApi.FLAT_CODE_TRANSLATE_DONE
import host.Host
import language.LanguageConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowCloseGuard
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ScreenTranslateTest {
    /**
     * answerCapture(true) must give a non-null value here, or the !! throws before any lines are
     * shown.
     */
    private fun capture(lines: List<String>) {
        GlobalTranslateApi.startGlobalTranslate(Host.app, FLAG_TYPE_SCREENSHOT_ONLY)
        Host.idle()
        Host.showScreen(Host.answerCapture(true)!!, lines)
    }

    @Test
    fun englishScreenShowsSpanishOverTheCapture() {
        Host.start("en", "es")
        GlobalTranslateApi.setGoogleOcrKey("ocr-key")
        capture(listOf("The door is open", "Good night"))
        val page = Host.nextPage()!!
        assertEquals(listOf("La puerta es abierta", "Noche buena"), Host.shown(page))
        // The key set through GlobalTranslateApi must arrive unchanged in the textrecognize
        // module's googleOcrKey.
        assertEquals("ocr-key", com.hiservice.textrecognize.googleOcrKey)
        // Fails if Robolectric's CloseGuard recorded any error whose stack has a frame from an
        // android.renderscript class.
        assertTrue(ShadowCloseGuard.getErrors().none { e -> e.stackTrace.any { it.className.startsWith("android.renderscript") } })
        page.finish()
        // The done code is checked only after the page has been finished.
        assertTrue(FLAT_CODE_TRANSLATE_DONE in Host.codes)
    }

    @Test
    fun screenshotPageRecognisesTheCaptureAgainForANewTarget() {
        Host.start("en", "es")
        capture(listOf("The cat is black"))
        val page = Host.nextPage()!!
        // Choosing English as the target for an English capture should show the original lines
        // unchanged. The check waits through Host.waitUntil rather than testing at once.
        page.onLanguageSelected("en", "en")
        assertTrue(Host.waitUntil { Host.shown(page) == listOf("The cat is black") })
    }

    @Test
    fun blankScreenOpensNoPageAndReportsDone() {
        Host.start("en", "es")
        capture(emptyList())
        assertTrue(Host.waitUntil { FLAT_CODE_TRANSLATE_DONE in Host.codes })
        assertNull(Host.nextPage(2))
        // With no text on the screen, no image_last.jpg may be left in the external cache folder.
        assertFalse(File(Host.app.externalCacheDir, "image_last.jpg").exists())
    }

    @Test
    fun refusedCaptureReportsDone() {
        Host.start("en", "es")
        GlobalTranslateApi.startGlobalTranslate(Host.app, FLAG_TYPE_SCREENSHOT_ONLY)
        Host.idle()
        assertNull(Host.answerCapture(false))
        // A refused capture gives null, and the done code must be the only code reported.
        assertEquals(listOf(FLAT_CODE_TRANSLATE_DONE), Host.codes)
    }

    @Test
    fun chosenLanguagesAreSavedAndReadBack() {
        Host.start(null, null)
        GlobalTranslateApi.startGlobalTranslate(Host.app, FLAG_TYPE_SCREENSHOT_ONLY)
        // With null languages at start, the source reads back as "auto".
        assertEquals("auto", LanguageConfig.getSourceLanguage())
        GlobalTranslateApi.setLanguageTag("es", "en")
        // Null tags must not overwrite the pair saved just before, so "es" and "en" are still read
        // back.
        GlobalTranslateApi.setLanguageTag(null, null)
        assertEquals("es", LanguageConfig.getSourceLanguage())
        assertEquals("en", LanguageConfig.getTargetLanguage())
    }
}
