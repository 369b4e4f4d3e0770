/*
 * Lets an outside View.OnKeyListener see each key event that reaches this ConstraintLayout before
 * the normal dispatch runs. If the listener returns true, the event stops here; otherwise it goes
 * on to the children as usual.
 */
package com.cylerex.inner.overlay.view.overlay

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import log.AppLog

class WrapConstraintLayout : ConstraintLayout {
    private var keyListener: View.OnKeyListener? = null
    var onKeyCustomListener: View.OnKeyListener?
        get() =  keyListener
        set(listener) {
            this.keyListener = listener
        }


    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        AppLog.logger.i(
            "SkyCar",
            "dispatchKeyEvent:"
                    + event?.keyCode,
        )
        //先给外部机会
        if (keyListener != null) {
            // A null event is passed on with key code -1. A null listener result counts as not
            // consumed, so dispatch falls through to super.
            val result: Boolean = keyListener?.onKey(
                this@WrapConstraintLayout,
                event?.keyCode ?: -1, event
            ) ?: false
            if (result) {
                //事件被消费
                return true
            }
        }

        return super.dispatchKeyEvent(event)
    }
}
