/*
 * A custom View that shows a list as a vertical wheel, with one pixel offset as its whole scroll
 * state. A drag moves the offset directly. A release starts a Scroller fling whose end is snapped
 * to an item, and computeScroll copies the scroller into the offset each frame. Steps sent to
 * eventChannel are read on the main thread while the view is attached. selectedItemPosition
 * derives the index from the offset, or from the fling's end while a fling runs.
 */
package com.cylerex.inner.overlay.view.wheel

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.widget.Scroller
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * A vertical wheel that shows its list with the picked item in the middle; dragging or flinging
 * moves it, and it settles on the nearest item.
 */
class GTWheelView<T> @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    /** Each value read here scrolls the wheel by that many pixels, and it settles on the nearest item. */
    val eventChannel = Channel<Int>(Channel.UNLIMITED)

    private var data: List<T> = emptyList()
    /**
     * 40 dp per item, so 80 px at density 2.
     */
    private val itemHeight = 40 * resources.displayMetrics.density
    private val scroller = Scroller(context)
    private var velocityTracker: VelocityTracker? = null
    private var scope: CoroutineScope? = null
    private var lastY = 0f

    /** Item i is in the middle when offset is i * itemHeight. */
    private var offset = 0f
    /**
     * An empty list gives 0, so maxOffset is 0 and the wheel cannot move.
     */
    private val lastPosition get() = max(0, data.size - 1)
    private val maxOffset get() = lastPosition * itemHeight

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        textSize = 16 * resources.displayMetrics.scaledDensity
    }

    var selectedItemPosition: Int
        get() {
            // During a fling the index is the item it will land on. With itemHeight 80 and offset
            // 200, 2.5 rounds up to item 3.
            val settled = if (scroller.isFinished) offset else scroller.finalY.toFloat()
            return (settled / itemHeight).roundToInt().coerceIn(0, lastPosition)
        }
        set(value) {
            // The fling is stopped first so computeScroll cannot overwrite the new offset.
            scroller.forceFinished(true)
            offset = value.coerceIn(0, lastPosition) * itemHeight
            invalidate()
        }

    fun setData(list: List<T>) {
        // The list is copied, so later changes to the caller's list do not reach the wheel.
        data = ArrayList(list)
        // Assigning the getter's value to itself re-clamps to the new list and lands a running
        // fling at once. With item 9 picked and a new list of five, the wheel moves to item 4.
        selectedItemPosition = selectedItemPosition
    }

    /**
     * With itemHeight 80, a position of 130 becomes 1.625, rounds to 2 and gives 160, then is kept
     * within 0 and maxOffset.
     */
    private fun snap(position: Float) = ((position / itemHeight).roundToInt() * itemHeight).coerceIn(0f, maxOffset)

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Each attach makes a new scope that is cancelled on detach. The channel outlives it, so
        // steps sent while detached are read after the next attach.
        scope = MainScope().also {
            it.launch {
                for (step in eventChannel) {
                    // Stopping any fling makes the step apply to the offset shown now.
                    scroller.forceFinished(true)
                    offset = snap(offset + step)
                    invalidate()
                }
            }
        }
    }

    override fun onDetachedFromWindow() {
        scope?.cancel()
        scope = null
        super.onDetachedFromWindow()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(
            getDefaultSize(suggestedMinimumWidth, widthMeasureSpec),
            resolveSize((itemHeight * 5).toInt(), heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        val selected = selectedItemPosition
        // ascent is negative, so subtracting half of ascent plus descent centres the glyphs on y.
        val textOffset = (paint.ascent() + paint.descent()) / 2
        data.forEachIndexed { i, item ->
            val y = height / 2f + i * itemHeight - offset
            // Only items within one item height of the edges are drawn.
            if (y > -itemHeight && y < height + itemHeight) {
                paint.color = if (i == selected) Color.BLACK else Color.GRAY
                canvas.drawText(item.toString(), width / 2f, y - textOffset, paint)
            }
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The tracker is obtained on a gesture's first event and released at its end.
        val tracker = velocityTracker ?: VelocityTracker.obtain().also { velocityTracker = it }
        tracker.addMovement(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                scroller.forceFinished(true)
                lastY = event.y
            }
            MotionEvent.ACTION_MOVE -> {
                // Moving the finger up lowers event.y and raises the offset toward later items. A
                // drag is clamped but not snapped.
                offset = (offset + lastY - event.y).coerceIn(0f, maxOffset)
                lastY = event.y
                invalidate()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                tracker.computeCurrentVelocity(1000)
                // The velocity is negated because the offset grows opposite to the finger, and the
                // fling is bounded to the same 0 to maxOffset range.
                scroller.fling(0, offset.toInt(), 0, -tracker.yVelocity.toInt(), 0, 0, 0, maxOffset.toInt())
                // Moving the fling's end to the nearest item makes every fling settle on an item.
                scroller.finalY = snap(scroller.finalY.toFloat()).toInt()
                tracker.recycle()
                velocityTracker = null
                invalidate()
            }
        }
        return true
    }

    override fun computeScroll() {
        // Each invalidate leads to another computeScroll, so the offset follows the scroller until
        // it finishes.
        if (scroller.computeScrollOffset()) {
            offset = scroller.currY.toFloat()
            invalidate()
        }
    }
}
