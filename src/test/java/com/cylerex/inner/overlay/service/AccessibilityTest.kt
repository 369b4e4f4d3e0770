/*
 * Robolectric tests for AccessService's part in a translation: reading and translating the active
 * window, falling back to capture when the service is absent, and stopping the projection when
 * another app comes to the front. Host.accessWindow supplies a connected service whose root node
 * holds one child per text.
 */
package com.cylerex.inner.overlay.service

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.view.accessibility.AccessibilityEvent
import com.cylerex.inner.media.projection.MediaProjectionService
import com.cylerex.inner.media.projection.ui.ProjectionPermissionActivity
import com.cylerex.open.global.GlobalTranslateApi
import com.cylerex.open.global.GlobalTranslateApi.FLAG_TYPE_ACCESSIBILITY_ONLY
import com.cylerex.open.global.GlobalTranslateApi.FLAG_TYPE_ORDER
import com.cylerex.open.global.GlobalTranslateApi.FLAT_CODE_TRANSLATE_DONE
import connection.ServiceConnectionHolder
import host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccessibilityTest {
    @Test
    fun launcherWindowIsReadTranslatedAndShown() {
        Host.start("en", "es")
        val home = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.launcher"; name = "Home" } }
        // Makes com.launcher the home app, so AccessService reports it as the default launcher.
        shadowOf(Host.app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home)
        // The first two lines come from the launcher and the third from the host; all three are
        // still translated and shown.
        Host.accessWindow(listOf("Good morning", "Hello friend", "The cat is black")) { if (it < 2) "com.launcher" else "com.host" }
        assertEquals("com.launcher", AccessService.defaultLauncherPackageName)
        GlobalTranslateApi.startGlobalTranslate(Host.app, FLAG_TYPE_ORDER)
        val page = Host.nextPage()!!
        assertTrue(page.intent.getBooleanExtra("is_accessibility_from", false))
        assertEquals(listOf("Buenos días", "Hola Amigo", "El gato es negro"), Host.shown(page))
    }

    @Test
    fun withoutTheServiceOrderCapturesAndAccessibilityOnlyEnds() {
        Host.start("en", "es")
        GlobalTranslateApi.startGlobalTranslate(Host.app, FLAG_TYPE_ORDER)
        Host.idle()
        // With no AccessService, FLAG_TYPE_ORDER falls through to a capture request, while
        // FLAG_TYPE_ACCESSIBILITY_ONLY only reports that the translation is done.
        assertEquals(ProjectionPermissionActivity::class.java.name, shadowOf(Host.app).nextStartedActivity.component?.className)
        GlobalTranslateApi.startGlobalTranslate(Host.app, FLAG_TYPE_ACCESSIBILITY_ONLY)
        Host.idle()
        assertEquals(listOf(FLAT_CODE_TRANSLATE_DONE), Host.codes)
    }

    @Test
    fun anotherAppInFrontStopsTheProjection() {
        Host.start("en", "es")
        val access = Host.accessWindow(emptyList())
        val request = Intent(Host.app, ProjectionPermissionActivity::class.java).putExtra("requestPermission", true)
        Host.showScreen(Host.answerCapture(true, request)!!, emptyList())
        // Marks com.host as a connected app. A window change to it keeps the projection running,
        // and a change to any other package stops it.
        ServiceConnectionHolder.packageNames.value = setOf("com.host")
        val windowOf = { pkg: String -> AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply { packageName = pkg } }
        access.onAccessibilityEvent(windowOf("com.host"))
        Host.idle()
        assertTrue(MediaProjectionService.isRecording)
        access.onAccessibilityEvent(windowOf("com.other"))
        Host.idle()
        assertFalse(MediaProjectionService.isRecording)
    }
}
