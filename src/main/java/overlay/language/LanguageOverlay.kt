/*
 * Manages one shared bottom bar overlay that shows the source and target language, and a wheel
 * picker dialog that takes its place. show inflates the bar once and attaches it to a given
 * container. Tapping a language label opens the dialog, which goes into that container or, when
 * none was recorded, into the window manager as an overlay window. The picker's wheels are filled
 * from LanguageData and preset from sourceCode and targetCode. The done button maps wheel
 * positions back to codes, restores the bar and reports the codes to the listener; removeViews
 * detaches both views and drops the listener.
 */
package overlay.language

import android.content.Context
import android.content.Context.WINDOW_SERVICE
import android.content.Intent
import android.graphics.PixelFormat
import android.os.Build
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.cylerex.overlay.lib.R
import com.cylerex.overlay.lib.float_.MyViewOutlineProvider
import com.cylerex.overlay.lib.float_.outline
import com.cylerex.inner.overlay.view.wheel.GTWheelView
import java.util.Locale
import kotlin.LazyThreadSafetyMode

class LanguageOverlay {
    companion object {
        /**
         * Created on first access under a lock, so all callers share one overlay and its view
         * state.
         */
        val instance: LanguageOverlay by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            LanguageOverlay()
        }
    }

    private var listener: LanguageListener? = null
    /**
     * Picker dialog, inflated on the first showLanguageDialog and reused afterwards; showFloatView
     * hides it.
     */
    internal var dialogView: View? = null
    private var floatView: View? = null
    /**
     * Parent the bar was added to by show; while null, the dialog is added as a separate window
     * instead.
     */
    private var container: ViewGroup? = null

    private var sourceWheel: GTWheelView<String>? = null
    private var targetWheel: GTWheelView<String>? = null
    private var doneButton: View? = null
    /**
     * Codes currently shown on the bar; a source of "auto" locks the source wheel to a single auto
     * entry.
     */
    internal var sourceCode: String? = null
    internal var targetCode: String? = null
    private val languageData: LanguageData by lazy { LanguageData() }

    /**
     * Reuses the existing bar if there is one, in which case the given codes and flag are not
     * applied here; otherwise it inflates and binds a new one.
     */
    private fun inflateFloatView(context: Context, srcCode: String?, dstCode: String, clickableSource: Boolean): View {
        return floatView ?: run {
            View.inflate(context, R.layout.ft_layout_language_changes, null).apply {
                bindFloatView(this, srcCode, dstCode, clickableSource)
            }
        }
    }

    /**
     * Stores the view as floatView, wires the close, translate and language controls, and shows
     * both codes as display names.
     */
    private fun bindFloatView(view: View?, srcCode: String?, dstCode: String, clickableSource: Boolean) {
        if (view != null) {
            this.floatView = view

            val provider = MyViewOutlineProvider(type = MyViewOutlineProvider.TYPE_ROUND)
            view.findViewById<View>(R.id.ft_close_ic).run {
                this.setOnClickListener {
                    val context = it.context
                    if (context != null) {
                        // Closing is signalled through a local broadcast rather than by removing
                        // views here.
                        LocalBroadcastManager.getInstance(context.applicationContext)
                            .sendBroadcast(Intent("com.cylerex.overlay.BROADCAST_ACTION_FLOATING_EXIT_MULTI"))
                    }
                }
                outline(provider, this)
            }
            view.findViewById<View>(R.id.ft_action_ht).run {
                // Passes the codes current at click time, so later setSrcLanguage or
                // setDstLanguage calls are reflected.
                setOnClickListener { listener?.onOpenHiTranslate(context, sourceCode, targetCode) }
                outline(provider, this)
            }
            view.findViewById<View>(R.id.ft_close_ic).setOnClickListener {
                val context = view.context
                if (context != null) {
                    LocalBroadcastManager.getInstance(context.applicationContext)
                        .sendBroadcast(Intent("com.cylerex.overlay.BROADCAST_ACTION_FLOATING_EXIT_MULTI"))
                }
            }
            // An empty listener makes the background clickable, so taps on it are consumed rather
            // than reaching views underneath.
            view.findViewById<View>(R.id.ft_language_bg).setOnClickListener { }
            view.findViewById<TextView>(R.id.ft_src_language).apply {
                // Null, empty or "auto" shows the auto label; otherwise a language tag such as
                // "de" becomes its display name in the default locale, e.g. "German" on an English
                // device.
                if (srcCode.isNullOrEmpty() || srcCode == "auto") {
                    setText(R.string.ft_auto_language)
                } else {
                    setText(Locale.forLanguageTag(srcCode).displayName)
                }
            }
            sourceCode = srcCode
            view.findViewById<TextView>(R.id.ft_dst_language).setText(Locale.forLanguageTag(dstCode).displayName)
            targetCode = dstCode
            // The target label opens the picker only while a listener is set.
            view.findViewById<View>(R.id.ft_dst_language_click).setOnClickListener {
                if (listener != null) {
                    showLanguageDialog(it.context)
                }
            }
            // Without clickableSource the source label gets no handler, so the source changes only
            // through the picker opened from the target label or through setSrcLanguage.
            if (clickableSource) {
                view.findViewById<View>(R.id.ft_src_language_click).setOnClickListener { v ->
                    if (listener != null && clickableSource) {
                        showLanguageDialog(v.context)
                    }
                }
            }
        }
    }

    /**
     * Swaps from the picker back to the bar; both views stay attached and only their visibility
     * changes.
     */
    internal fun showFloatView() {
        floatView?.visibility = View.VISIBLE
        dialogView?.visibility = View.GONE
    }

    /**
     * Does nothing without a context or when either language list is empty, so the wheels are
     * never filled from an empty list.
     */
    private fun showLanguageDialog(context: Context?) {
        if (context == null) {
            return
        }
        if (languageData.sourceLanguages().isEmpty()) {
            return
        }
        if (languageData.targetLanguages().isEmpty()) {
            return
        }
        // Binds only on first inflation; later calls reuse the same dialog and its cached wheels.
        val view = dialogView ?: run {
            View.inflate(context, com.cylerex.inner.overlay.R.layout.gt_language_dialog, null).apply {
                bindDialogView(this)
            }
        }
        // Wheels are refilled on each opening so they reflect the current codes rather than the
        // last scroll position.
        initWheels()
        floatView?.visibility = View.GONE
        view.visibility = View.VISIBLE

        val target = container
        if (target != null) {
            // Already attached, for example from an earlier opening: visibility was just set, so
            // nothing needs adding.
            if (view.parent != null) {
                return
            }
            target.addView(view, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT).apply {
                gravity = Gravity.BOTTOM
                bottomMargin = 0
            })
        } else {
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From API 26, overlay windows must use TYPE_APPLICATION_OVERLAY; older releases
                // use TYPE_SYSTEM_ALERT.
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            } else {
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT
            }).let {
                // FLAG_NOT_FOCUSABLE leaves key input with the window behind the picker.
                val params = WindowManager.LayoutParams(
                    it,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT
                )
                params.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                }
                params.format = PixelFormat.RGBA_8888
                // The extension then sets full width, plain bottom gravity in place of the gravity
                // above, and the bottom offset, and adds the window or updates it if already
                // attached.
                params.addOrUpdateView(view)
            }
        }
    }

    /**
     * Caches the wheels and done button from the dialog; the done handler reads the wheels at
     * click time.
     */
    private fun bindDialogView(view: View?) {
        if (view != null) {
            this.dialogView = view
            sourceWheel = view.findViewById(com.cylerex.inner.overlay.R.id.gt_source_wheel)
            targetWheel = view.findViewById(com.cylerex.inner.overlay.R.id.gt_target_wheel)
            doneButton = view.findViewById(com.cylerex.inner.overlay.R.id.gt_done)
        }
        doneButton?.setOnClickListener {
            // An "auto" source is kept as is, because in that mode the source wheel holds only the
            // auto label and no real codes.
            val src = if (sourceCode == "auto") {
                "auto"
            } else {
                getSelectedCode(sourceWheel, languageData.sourceLanguages())
            }
            val dst = getSelectedCode(targetWheel, languageData.targetLanguages())
            // The bar is restored before the listener hears of the choice.
            showFloatView()
            listener?.onLanguageSelected(src, dst)
        }
    }

    /**
     * Maps a wheel position to the code at that index. A missing wheel or an out-of-range position
     * falls back to the first entry, and a null code or an empty list falls back to "en"; e.g.
     * position 5 in a 3-item list gives list[0].code.
     */
    private fun getSelectedCode(wheel: GTWheelView<String>?, list: ArrayList<LanguageBean>): String {
        val selected = wheel?.selectedItemPosition
        if (selected == null) {
            return list.getOrNull(0)?.code ?: "en"
        } else {
            Log.i("Sky", "selected:${selected}, size:${list.size}")
            if (selected in 0 until list.size) {
                return list[selected].code ?: "en"
            }
            return list.getOrNull(0)?.code ?: "en"
        }
    }

    /**
     * Loads names into both wheels and selects the entries that match sourceCode and targetCode.
     */
    private fun initWheels() {
        if (languageData.sourceLanguages().isEmpty()) {
            return
        }
        if (languageData.targetLanguages().isEmpty()) {
            return
        }
        sourceWheel?.apply {
            // Auto mode shows a one-item wheel holding the localized auto label at index 0.
            if (sourceCode == "auto") {
                setData(arrayListOf(context.getString(R.string.ft_auto_language)))
                val index = 0
                Log.i("Sky", "init from, index:${index}, size:1")
                selectedItemPosition = index
            } else {
                val list = languageData.sourceLanguages()
                setData(toNameList(list))
                // A null or unknown source code selects index 0.
                val index = findIndexByCode(list, sourceCode)
                Log.i("Sky", "init from, index:${index}, size:${list.size}")
                selectedItemPosition = index
            }
        }
        targetWheel?.apply {
            val list = languageData.targetLanguages()
            setData(toNameList(list))
            val index = findIndexByCode(list, targetCode)
            Log.i("Sky", "init to, index:${index}, size:${list.size}")
            selectedItemPosition = index
        }
    }

    /**
     * Entries with a null name are left out.
     */
    private fun toNameList(list: ArrayList<LanguageBean>): List<String> {
        val result = ArrayList<String>()
        for (item in list) {
            item.name?.let { result.add(it) }
        }
        return result
    }

    // Returns 0 for an empty code and when the code is not found
    private fun findIndexByCode(list: List<LanguageBean>, code: String?): Int {
        if (code.isNullOrEmpty()) {
            return 0
        }
        // Returns the first match when codes repeat; matching is exact and case-sensitive, so "EN"
        // does not match "en".
        list.forEachIndexed { index, languageBean ->
            if (languageBean.code == code) {
                return index
            }
        }
        return 0
    }

    /**
     * Records the listener, then shows the bar. An attached bar is just made visible; otherwise
     * the bar is added at the bottom of the container with the float margin. With a null container
     * the bar is inflated but not attached anywhere.
     */
    fun show(context: Context, container: ViewGroup?, srcCode: String?, dstLanguageCode: String, listener: LanguageListener?, clickableSource: Boolean) {
        this.listener = listener
        Log.i("testSky", "show, srcCode:$srcCode, dstCode:$dstLanguageCode")
        // Cleared so that a container is recorded only when the bar is actually added to it below.
        this.container = null
        val view = inflateFloatView(context, srcCode, dstLanguageCode, clickableSource)
        if (view.parent != null) {
            view.visibility = View.VISIBLE
        } else {
            container?.let {
                val layoutParam = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT).apply {
                    gravity = Gravity.BOTTOM
                    bottomMargin = it.context.resources.getDimensionPixelOffset(R.dimen.ft_float_bottom_margin)
                }
                this.container = it
                it.addView(view, layoutParam)
            }
        }
    }

    /**
     * Updates the label and targetCode only while a bar exists; without one the call is ignored
     * and targetCode keeps its old value.
     */
    fun setDstLanguage(dstLanguageCode: String) {
        floatView?.findViewById<TextView>(R.id.ft_dst_language)?.run {
            setText(Locale.forLanguageTag(dstLanguageCode).displayName)
            this@LanguageOverlay.targetCode = dstLanguageCode
        }
    }

    /**
     * Shows the auto label for a null, empty or "auto" code but stores the code as given, so
     * sourceCode may become null.
     */
    fun setSrcLanguage(srcCode: String?) {
        floatView?.findViewById<TextView>(R.id.ft_src_language)?.run {
            if (srcCode.isNullOrEmpty() || srcCode == "auto") {
                setText(R.string.ft_auto_language)
            } else {
                setText(Locale.forLanguageTag(srcCode).displayName)
            }
            this@LanguageOverlay.sourceCode = srcCode
        }
    }

    /**
     * Detaches each view from its parent ViewGroup, or from the window manager when it has no
     * parent. Failures, such as removing a view that was never attached, are only printed.
     * floatView is cleared so the next show inflates and binds a new bar with the new codes.
     */
    fun removeViews() {
        floatView?.let {
            try {
                (it.parent as? ViewGroup)?.removeView(it) ?: (it.context.getSystemService(WINDOW_SERVICE) as WindowManager).removeView(it)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            floatView = null
        }
        dialogView?.let {
            try {
                (it.parent as? ViewGroup)?.removeView(it) ?: (it.context.getSystemService(WINDOW_SERVICE) as WindowManager).removeView(it)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // Without a listener, the language labels do nothing until show sets a new one.
        listener = null
        container = null
    }
}
