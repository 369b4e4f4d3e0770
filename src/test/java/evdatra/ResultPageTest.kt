/*
 * Robolectric tests for the result page, EvdaTraActivity: showing and hiding blocks, closing, the
 * language bar and its wheel dialog, handing the texts to the host, and re-translation. Each test
 * opens the page from an accessibility-only translation from English to English, so the shown
 * texts match the window's lines until a test picks a new target.
 */
package evdatra

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Rect
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.cylerex.inner.media.projection.ui.EvdaTraActivity
import com.cylerex.inner.overlay.R
import com.cylerex.inner.overlay.view.wheel.GTWheelView
import com.cylerex.open.global.GlobalTranslateApi
import host.Host
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class ResultPageTest {
    private lateinit var page: EvdaTraActivity

    /**
     * A block whose source and translation are the same text, 290 by 30 px at the given top.
     */
    private fun block(text: String, top: Int) = TranslatedBlock(text, text, 1, Rect(10, top, 300, top + 30), "com.host")

    @Before
    fun openPage() {
        Host.start("en", "en")
        Host.accessWindow(listOf("The cat is black", "Good morning"))
        GlobalTranslateApi.startGlobalTranslate(Host.app, GlobalTranslateApi.FLAG_TYPE_ACCESSIBILITY_ONLY)
        page = Host.nextPage()!!
        // Drops the codes reported while opening, so each test sees only its own.
        Host.clear()
    }

    private fun dialog(): View {
        // Tapping the target language opens the panel's dialog.
        page.findViewById<View>(R.id.ft_dst_language_click).performClick()
        return page.translatePanel!!.dialogView!!
    }

    @Test
    fun tapHidesAndShowsTheBlocks() {
        val layout = page.findViewById<android.widget.FrameLayout>(R.id.result_layout)
        // Tapping any block hides every block; tapping the layout around them shows them again.
        layout.getChildAt(0).performClick()
        assertTrue((0 until layout.childCount).all { layout.getChildAt(it).visibility == View.GONE })
        layout.performClick()
        assertTrue((0 until layout.childCount).all { layout.getChildAt(it).visibility == View.VISIBLE })
    }

    @Test
    fun closeIconClosesThePage() {
        var finished = false
        LocalBroadcastManager.getInstance(Host.app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) { finished = true }
        }, IntentFilter("com.cylerex.overlay.BROADCAST_ACTION_FLOATING_FINISH_MULTI"))
        val bar = page.findViewById<View>(R.id.ft_language_bg)
        val dialog = dialog()
        // Closing finishes the page and detaches the bar and the dialog. The finish broadcast and
        // the done code come only after destroy.
        page.findViewById<View>(R.id.ft_close_ic).performClick()
        Host.idle()
        assertTrue(page.isFinishing)
        assertNull(bar.parent)
        assertNull(dialog.parent)
        Host.page!!.destroy()
        Host.idle()
        assertTrue(finished)
        assertTrue(GlobalTranslateApi.FLAT_CODE_TRANSLATE_DONE in Host.codes)
    }

    @Test
    fun languagePanelPicksANewTargetAndTranslatesAgain() {
        assertEquals(Locale("en").displayName, page.findViewById<TextView>(R.id.ft_dst_language).text)
        val dialog = dialog()
        assertEquals(View.VISIBLE, dialog.visibility)
        val wheel = dialog.findViewById<GTWheelView<String>>(R.id.gt_target_wheel)
        // Item 1 of the target wheel is Spanish, as the asserts below show. Done translates both
        // lines again and stores es as the target.
        wheel.selectedItemPosition = 1
        dialog.findViewById<View>(R.id.gt_done).performClick()
        assertTrue(Host.waitUntil { Host.shown(page) == listOf("El gato es negro", "Buenos días") })
        assertEquals("es", GlobalTranslateApi.targetLanguage)
        assertEquals(Locale("es").displayName, page.findViewById<TextView>(R.id.ft_dst_language).text)
    }

    @Test
    fun unlistedTargetOpensTheWheelAtTheFirstLanguage() {
        // A target not in the wheel's list opens the wheel at position 0.
        page.translatePanel!!.setDstLanguage("nl")
        assertEquals(0, dialog().findViewById<GTWheelView<String>>(R.id.gt_target_wheel).selectedItemPosition)
    }

    @Test
    fun failedTranslationKeepsTheBlocks() {
        page.onLanguageSelected("en", "fr")
        // The condition never holds, so this only lets three seconds pass for the French request
        // to end. Afterwards the original texts stay and the progress bar is hidden.
        Host.waitUntil(3) { false }
        assertEquals(listOf("The cat is black", "Good morning"), Host.shown(page))
        assertEquals(View.GONE, page.findViewById<View>(R.id.progress_bar).visibility)
    }

    @Test
    fun backFromTheDialogReturnsToTheBar() {
        val dialog = dialog()
        // Back with the dialog open closes the dialog and brings back the bar instead of finishing
        // the page.
        page.onBackPressed()
        assertEquals(View.GONE, dialog.visibility)
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.ft_language_bg).visibility)
        assertFalse(page.isFinishing)
    }

    @Test
    fun actionButtonHandsTheTextsToTheHost() {
        page.findViewById<View>(R.id.ft_action_ht).performClick()
        assertTrue(Host.codes.contains(GlobalTranslateApi.FLAT_CODE_ENTER_TRANSLATE_PAGE))
        // The message at the same index as the code is a URI whose text and translate parameters
        // join the lines with newlines.
        val uri = Uri.parse(Host.messages[Host.codes.indexOf(GlobalTranslateApi.FLAT_CODE_ENTER_TRANSLATE_PAGE)])
        assertEquals("The cat is black\nGood morning", uri.getQueryParameter("text"))
        assertEquals("The cat is black\nGood morning", uri.getQueryParameter("translate"))
        assertTrue(page.isFinishing)
    }

    @Test
    fun translateTextsRedrawsOrTranslatesTheNodes() {
        // With true, the given blocks are drawn as they are; with false, the shown block is
        // translated again to the new Spanish target.
        runBlocking { page.translateTextsCoroutine(true, arrayListOf(block("Hello friend", 40)), "refresh") }
        assertEquals(listOf("Hello friend"), Host.shown(page))
        GlobalTranslateApi.setLanguageTag("en", "es")
        runBlocking { page.translateTextsCoroutine(false, arrayListOf(), "translate") }
        Host.idle()
        assertEquals(listOf("Hola Amigo"), Host.shown(page))
    }

    @Test
    fun pageInAnotherOrientationCloses() {
        // A page started for the other orientation than the current one finishes at once.
        val intent = Intent(Host.app, EvdaTraActivity::class.java).putExtra("orientation_portrait", false)
        assertTrue(Robolectric.buildActivity(EvdaTraActivity::class.java, intent).setup().get().isFinishing)
    }
}
