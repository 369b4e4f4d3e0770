/*
 * Gives views a rounded-rectangle outline and clips them to it. The provider reads the view's
 * current size each time an outline is requested. outline() installs a provider and turns clipping
 * on.
 */
package com.cylerex.overlay.lib.float_

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

/**
 * Rounds a view's corners by [radius] px; with [type] TYPE_ROUND the ends are fully round.
 */
class MyViewOutlineProvider(private val radius: Float = 0f, private val type: Int = 0) : ViewOutlineProvider() {
    override fun getOutline(view: View, outline: Outline) {
        // With TYPE_ROUND a 40 px tall view gets radius 20 and fully round ends, and radius is
        // ignored.
        val r = if (type == TYPE_ROUND) view.height / 2f else radius
        outline.setRoundRect(0, 0, view.width, view.height, r)
    }

    companion object {
        const val TYPE_ROUND = 5
    }
}

/** Clips [view] to the outline that [provider] gives. */
fun outline(provider: ViewOutlineProvider, view: View) {
    view.outlineProvider = provider
    view.clipToOutline = true
}

/**
 * A shorthand so a provider can be applied as provider.outline(view).
 */
fun MyViewOutlineProvider.outline(view: View) = outline(this, view)
