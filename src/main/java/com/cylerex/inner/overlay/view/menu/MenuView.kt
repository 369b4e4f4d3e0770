/*
 * Full-screen overlay container that keeps its window sized to the screen and its floating menu
 * placed correctly. While the view is attached, a receiver listens for configuration-changed
 * broadcasts. On each one it resets the overlay's WindowManager layout to the current screen size,
 * swapping width and height when rotated on Android R and later. It then places the floating menu
 * child again. The receiver is registered in onAttachedToWindow and unregistered in
 * onDetachedFromWindow, so each attach must be matched by one detach.
 */
package com.cylerex.inner.overlay.view.menu

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import com.cylerex.inner.overlay.R
import utils.ScreenUtils

class MenuView(context: Context, attrs: AttributeSet?, defStyle: Int, defStyleRes: Int) :
    FrameLayout(context, attrs, defStyle, defStyleRes) {

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : this(context, attrs, defStyle, 0)

    var setOnBackClickListener:(() -> Boolean)? = null
    companion object {
        var orientation: Int = 0
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        println("MenuView#onConfigurationChanged")
    }

    // Resizes the overlay to the screen and repositions the floating menu on configuration changes
    private val configReceiver = object : BroadcastReceiver() {
        // The receiver only acts when layoutParams are WindowManager.LayoutParams, meaning the
        // view was added directly through a WindowManager. Otherwise it does nothing.
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                Intent.ACTION_CONFIGURATION_CHANGED -> {
                    val floatingMenu = findViewById<View>(R.id.floating_menu)
                    val params = layoutParams as? WindowManager.LayoutParams
                    if (params != null) {
                        val phoneWidth = ScreenUtils.screenWidth(getContext())
                        val phoneHeight = ScreenUtils.screenHeight(getContext())
                        val isRotated = ScreenUtils.isRotated(getContext())
                        params.width = phoneWidth
                        params.height = phoneHeight
                        // Below R, the sizes from ScreenUtils are used as they are.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            if (isRotated) {
                                params.width = phoneHeight
                                params.height = phoneWidth
                            }
                        }
                        // updateViewLayout throws if the view is not in the window manager. The
                        // exception is printed, and the menu is still placed afterwards.
                        try {
                            val windowManager =
                                getContext().getSystemService(Context.WINDOW_SERVICE) as WindowManager
                            windowManager.updateViewLayout(this@MenuView, params)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        // The menu is centred horizontally and placed one third of the way down.
                        // For example, a 1080 × 2400 px window with an 828 px menu gives x = 126
                        // and y = 524.
                        val menuSize = resources.getDimension(R.dimen.gt_dp276).toInt()
                        val stX = (params.width - menuSize) / 2f
                        val stY = (params.height - menuSize) / 3f
                        floatingMenu.x = stX
                        floatingMenu.y = stY
                    }
                }
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED)
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)
        // Registered for every attach. The matching unregister happens in onDetachedFromWindow,
        // and unregistering a receiver that is not registered throws IllegalArgumentException.
        context.registerReceiver(configReceiver, filter)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        context.unregisterReceiver(configReceiver)
    }
}
