/*
 * An accessibility service that publishes itself through a static instance while connected, so
 * TranslateImpl can read the active window's text. Connecting also records the home app's package.
 * Every window-state change is rebroadcast locally to MediaProjectionService with the new
 * foreground package. textBlocks walks the node tree depth first and returns one untranslated
 * block for each node with non-blank text.
 */
package com.cylerex.inner.overlay.service

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.graphics.Rect
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.cylerex.inner.media.projection.MediaProjectionService
import evdatra.TranslatedBlock
import launcher.LauncherUtils

/**
 * Reads the screen's text through accessibility, and tells MediaProjectionService when another
 * app comes to the front.
 */
class AccessService : AccessibilityService() {
    companion object {
        /**
         * Set on each connect from LauncherUtils, and null when no home app resolves.
         */
        @JvmStatic
        var defaultLauncherPackageName: String? = null

        /** The connected service, or null. */
        @Volatile
        var instance: AccessService? = null
    }

    override fun onServiceConnected() {
        super.onServiceConnected()
        defaultLauncherPackageName = LauncherUtils.defaultLauncher(this)
        // The instance is published last, after the launcher lookup has finished.
        instance = this
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        if (event?.eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            val intent = Intent(MediaProjectionService.BROADCAST_ACTION_PACKAGE_CHANGED)
                .putExtra(MediaProjectionService.EXTRA_PACKAGE_NAME, event.packageName?.toString())
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
        }
    }

    override fun onInterrupt() {}

    override fun onUnbind(intent: Intent?): Boolean {
        // Cleared on unbind, so TranslateImpl's null check stops routing reads to this service.
        instance = null
        return super.onUnbind(intent)
    }

    /** The active window's text nodes: text, bounds in the screen and package, untranslated. */
    fun textBlocks(): ArrayList<TranslatedBlock> {
        val blocks = ArrayList<TranslatedBlock>()
        // A parent is visited before its children, so a node with text and its text-bearing
        // children each produce a block.
        fun collect(node: AccessibilityNodeInfo?) {
            node ?: return
            val text = node.text?.toString()
            if (!text.isNullOrBlank()) {
                val bounds = Rect()
                node.getBoundsInScreen(bounds)
                // A null translation and status 0 mark the block as not yet translated;
                // TranslateImpl.translateWindow builds the final blocks.
                blocks.add(TranslatedBlock(text, null, 0, bounds, node.packageName?.toString()))
            }
            for (i in 0 until node.childCount) collect(node.getChild(i))
        }
        // With no active window the root is null and the list comes back empty.
        collect(rootInActiveWindow)
        return blocks
    }
}
