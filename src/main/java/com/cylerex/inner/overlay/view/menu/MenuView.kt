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
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                Intent.ACTION_CONFIGURATION_CHANGED -> {
                    val f_view = findViewById<View>(R.id.floating_menu)
                    val layoutParams1 = layoutParams as? WindowManager.LayoutParams
                    if (layoutParams1 != null) {
                        val phoneWidth = ScreenUtils.screenWidth(getContext())
                        val phoneHeight = ScreenUtils.screenHeight(getContext())
                        val isRotated = ScreenUtils.isRotated(getContext())
                        layoutParams1.width = phoneWidth
                        layoutParams1.height = phoneHeight
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            if (isRotated) {
                                layoutParams1.width = phoneHeight
                                layoutParams1.height = phoneWidth
                            }
                        }
                        try {
                            val systemService =
                                getContext().getSystemService(Context.WINDOW_SERVICE) as WindowManager
                            systemService.updateViewLayout(this@MenuView, layoutParams1)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        val w = resources.getDimension(R.dimen.gt_dp276).toInt()
                        val stX = (layoutParams1.width - w) / 2f
                        val stY = (layoutParams1.height - w) / 3f
                        f_view.x = stX
                        f_view.y = stY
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
        context.registerReceiver(configReceiver, filter)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        context.unregisterReceiver(configReceiver)
    }
}
