/*
 * Draws translated text blocks over the screen they were taken from. onCreate reads the blocks
 * from the intent or from saved state and pushes neighbouring blocks apart. It then waits for the
 * first layout pass to learn the window's offsets and the optional screenshot background, and only
 * after that calls showResults. showResults builds one auto-sized text view per block, placed by
 * the block's bounds minus those offsets, with a background from a blurred crop of the last
 * captured bitmap, a wallpaper crop, or a plain themed drawable. Picking a new language pair
 * retranslates on the IO dispatcher and returns the blocks to showResults on the main thread
 * through sendTranslateResult.
 */
package com.cylerex.inner.media.projection.ui

import android.Manifest
import android.app.WallpaperManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Point
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.Display
import android.view.Gravity
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar

import androidx.activity.ComponentActivity
import androidx.annotation.ColorRes
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.view.ViewCompat
import androidx.core.view.get
import androidx.core.widget.TextViewCompat
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.cylerex.inner.overlay.R
import com.cylerex.inner.overlay.service.AccessService
import com.cylerex.open.global.GlobalTranslateApi
import com.cylerex.overlay.lib.float_.MyViewOutlineProvider
import com.cylerex.overlay.lib.float_.outline

import app.ocr.translate.BitmapColorUtils
import app.ocr.translate.BitmapCropper
import screen.getStatusBarHeight
import evdatra.ResultDisplay
import evdatra.TranslatedBlock
import evdatra.loadLanguageCoroutine
import overlay.language.LanguageListener
import overlay.language.LanguageOverlay
import language.LanguageConfig
import utils.ScreenUtils
import cache.ImageCacheUtils
import log.AppLog
import launcher.LauncherUtils

import java.util.Locale

import kotlin.math.max
import kotlin.math.min

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Implements LanguageListener, so the language panel can call onLanguageSelected to retranslate
 * and onOpenHiTranslate to hand all texts to another screen.
 */
class EvdaTraActivity : ComponentActivity(), LanguageListener {

    /**
     * Set to true by startTranslation. Set back to false by sendTranslateResult, finish and
     * onDestroy.
     */
    var isTranslating = false


    /**
     * Set once in the first global layout callback from the window's visible frame. Subtracted
     * from block bounds to turn screen coordinates into layout margins. Null until then, and
     * showResults treats null as 0.
     */
    private var topOffset: Int? = null
    private var startOffset: Int? = null

    /**
     * Read by onBackPressed and the language callbacks. finish and onDestroy both remove its views
     * and null it.
     */
    var translatePanel: LanguageOverlay? = null

    /**
     * These lazy views resolve on first use, so they must not be touched before setContentView in
     * onCreate, or findViewById would not find them.
     */
    internal val resultGroupLayout: FrameLayout by lazy { findViewById(R.id.result_layout) }
    internal val bottomBarLayout: FrameLayout by lazy { findViewById(R.id.bottom_bar_layout) }
    private val progressBar: ProgressBar by lazy { findViewById(R.id.progress_bar) }
    private val imageBackground: ImageView by lazy { findViewById(R.id.image_bg) }

    /**
     * Resolved once from dimension resources and applied as the horizontal padding of every item
     * view. Vertical padding stays 0.
     */
    private val paddingLeft by lazy {
        dimension(R.dimen.gt_item_txt_padding_left).toInt()
    }
    private val paddingRight by lazy {
        dimension(R.dimen.gt_item_txt_padding_right).toInt()
    }

    /**
     * Read from the default locale on first use. Chooses marginEnd with END gravity instead of
     * marginStart with START gravity for each item.
     */
    private val isRtl by lazy { TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL }
    /**
     * The blocks last passed to showResults, unfiltered. They are saved for recreation, joined by
     * getAllSourceText and getAllTranslateText, and reused as the request source for accessibility
     * retranslation.
     */
    internal var nodes: ArrayList<TranslatedBlock>? = null
    /**
     * When false, topOffset becomes 0, so block tops are used as the top margin without
     * subtracting the frame's top.
     */
    private var isNeedTopMargin = false

    /**
     * True when the blocks came from accessibility rather than a screenshot. It hides the
     * background image, skips bitmap-based colouring, enables launcher handling and selects the
     * text-list retranslation path.
     */
    private var isFromAccessibility = false
    /**
     * The strip below the visible frame, down to contentHeight, when that strip is taller than 200
     * px. Blocks lying wholly inside it are not drawn. Null means nothing is skipped.
     */
    private var keyboardRect: Rect? = null

    /**
     * One shared listener for every item view, so tapping any item hides or shows all of them.
     */
    private val itemClickListener = View.OnClickListener {
        toggleResultVisibility()
    }
    /**
     * Flips each child between VISIBLE and GONE. Any state other than VISIBLE, INVISIBLE included,
     * becomes VISIBLE, so two taps bring every item back.
     */
    private fun toggleResultVisibility() {
        for (i in 0 until resultGroupLayout.childCount) {
            resultGroupLayout.getChildAt(i)?.run {
                visibility = when (visibility) {
                    View.VISIBLE -> View.GONE
                    else -> View.VISIBLE
                }
            }
        }
    }

    /**
     * The logo top margin computed for the current launcher item. It is written and read within
     * the same item's sizing step in showResults.
     */
    private var launcherLogoTopMargin: Int? = null

    /**
     * Finishes the activity on the exit action. Registered with LocalBroadcastManager in onCreate
     * and unregistered in onDestroy.
     */
    private val exitReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                "com.cylerex.overlay.BROADCAST_ACTION_FLOATING_EXIT_MULTI" -> {
                    finish()
                }
            }
        }
    }
    /**
     * Labels of all launcher activities, queried once and cached. The query is retried on a later
     * showResults call while this is null or empty.
     */
    private var launcherAppNames: List<String>? = null
    /**
     * Width over height of the first non-square block whose text matches a launcher label. It
     * persists across showResults calls. When null, 1.2 in landscape or 0.85 in portrait is used
     * instead.
     */
    private var aspectRatio: Float? = null
    /**
     * Backing cache for itemMinHeight, filled on its first read.
     */
    private var minItemHeight: Int? = null

    /**
     * The order matters: the content view must exist before the lazy views are used, and offsets
     * are only read after layout. Blocks are drawn from the global layout callback, not directly
     * here.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImageCacheUtils.onActivityCreated(this)
        // needDark is true in light mode. It then asks the status bar for its light appearance
        // (dark icons). The flag fallback is used only when no insets controller exists and API is
        // 23 or higher.
        val needDark = !ResultDisplay.isDarkMode(this)
        window?.run {
            val insetsController = ViewCompat.getWindowInsetsController(decorView)
            insetsController?.run { isAppearanceLightStatusBars = needDark }
            if (insetsController == null && needDark && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                decorView.systemUiVisibility = decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            }
        }
        // Registered before the orientation check. An early failAndFinish still ends in onDestroy,
        // which unregisters it.
        LocalBroadcastManager.getInstance(applicationContext)
            .registerReceiver(exitReceiver, IntentFilter("com.cylerex.overlay.BROADCAST_ACTION_FLOATING_EXIT_MULTI"))
        setContentView(R.layout.gt_activity_translate_result)
        // A first launch reads the "nodes" extra, and a recreation reads the same key from the
        // saved bundle. Either may be null, which leaves nothing to draw.
        val resultNodes = if (savedInstanceState == null) {
            intent.getParcelableArrayListExtra<TranslatedBlock>("nodes")
        } else {
            savedInstanceState.getParcelableArrayList<TranslatedBlock>("nodes")
        }
        // Push neighbouring blocks apart so they keep a minimum gap
        resultNodes?.run {
            val minHeight = dimension(R.dimen.gt_min_margin_v).toInt()
            val minWidth = dimension(R.dimen.gt_min_margin_h).toInt()
            // Only consecutive pairs are compared, and pair (i, i+1) sees rect i after its own
            // shift in the previous step. Only left and top change, on the Rect that bounds
            // returns.
            for (i in 0 until size - 1) {
                val rect1 = get(i).bounds
                val rect2 = get(i + 1).bounds
                // Same line means rect2 starts at or right of rect1 and either top falls inside
                // the other's vertical span. Off the same line, horizontalGap is set to minWidth so no
                // horizontal push happens.
                val sameLine = rect1.left <= rect2.left
                        && (rect1.top in rect2.top..rect2.bottom || rect2.top in rect1.top..rect1.bottom)
                val horizontalGap = if (sameLine) rect2.left - rect1.right else minWidth
                // Stacked means rect1 is above and its left or right edge falls within rect2's
                // horizontal span. Otherwise verticalGap is set to minHeight and nothing moves
                // vertically.
                val verticalGap = if (!sameLine && rect1.top <= rect2.top
                    && (rect1.left in rect2.left..rect2.right || (rect1.left + rect1.width()) in rect2.left..rect2.right)
                ) {
                    rect2.top - rect1.bottom
                } else {
                    minHeight
                }
                if (horizontalGap < minWidth) { rect2.left += (minWidth - horizontalGap) }
                // Worked example, same line with minWidth 8: rect1.right 100 and rect2.left 104
                // give a gap of 4, so left becomes 108. Stacked with minHeight 6: rect1.bottom 200
                // and rect2.top 203 give 3, so top becomes 206.
                if (verticalGap < minHeight) { rect2.top += (minHeight - verticalGap) }
            }
        }
        // Closes without drawing when the orientation flag in the intent differs from the current
        // orientation. Bounds are therefore only drawn in the orientation they were passed for.
        if (intent.getBooleanExtra("orientation_portrait", false) != ResultDisplay.isPortrait(this)) {
            failAndFinish()
            return
        }
        // A saved value wins. On first launch a top margin is needed unless the isCropStatusBar
        // extra is true.
        isNeedTopMargin = savedInstanceState?.getBoolean("isNeedTopMargin", isNeedTopMargin)
            ?: !intent.getBooleanExtra("isCropStatusBar", false)
        // Same precedence as above: saved state first, then the intent extra, then the current
        // field value.
        isFromAccessibility = savedInstanceState?.getBoolean("isAccessibilityFrom", isFromAccessibility)
            ?: intent.getBooleanExtra("is_accessibility_from", isFromAccessibility)

        // The window's visible frame is known only after layout. The listener removes itself on
        // its first call, so offsets and the background are computed exactly once per creation.
        resultGroupLayout.viewTreeObserver?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                resultGroupLayout.viewTreeObserver?.removeOnGlobalLayoutListener(this)
                val rect = Rect()
                resultGroupLayout.getWindowVisibleDisplayFrame(rect)
                // When the visible display frame starts at 0,0, the layout's global visible rect
                // is used in its place.
                if (rect.top == 0 && rect.left == 0) {
                    resultGroupLayout.getGlobalVisibleRect(rect)
                }
                startOffset = rect.left
                // Without a top margin the block tops are used as they are, so topOffset is 0.
                topOffset = if (isNeedTopMargin) rect.top else 0
                AppLog.d("onGlobalLayout", "top:$topOffset, statusBar:${getStatusBarHeight(this@EvdaTraActivity)}, start:$startOffset, isFromAccessibility:$isFromAccessibility")
                if (isFromAccessibility) {
                    imageBackground.visibility = View.GONE
                } else {
                    imageBackground.visibility = View.VISIBLE
                    // Without a last bitmap no background is set, but showResults still runs
                    // below.
                    GlobalTranslateApi.impl?.bitmapTranslator?.getLastBitmap()?.run {
                        AppLog.d("DbgTest", "get bitmap:${width}x${height}")
                        AppLog.d("DbgTest", "rect:$rect")
                        val statusBar = getStatusBarHeight(this@EvdaTraActivity)
                        // On models whose name contains either listed string, the navigation_mode
                        // secure setting decides: 2 gives 0, anything else the system
                        // navigation_bar_height. On other devices any difference between real and
                        // usable display height counts as a navigation bar.
                        val navigationBarHeight = run{
                            // 仅限AD8/AD9机型手动判断是否有Home键
                            if (Build.MODEL.contains("AD8") || Build.MODEL.contains("AD9")) {
                                val type = Settings.Secure.getInt(contentResolver, "navigation_mode", 0)
                                if (type == 2) {
                                    0
                                } else {
                                    resources.getDimensionPixelSize(resources.getIdentifier("navigation_bar_height", "dimen", "android"))
                                }
                            } else {
                                val display: Display = windowManager.defaultDisplay
                                val size = Point()
                                val realSize = Point()
                                display.getSize(size)
                                display.getRealSize(realSize)
                                if (realSize.y - size.y == 0) {
                                    0
                                } else {
                                    val resourceId: Int = resources.getIdentifier("navigation_bar_height", "dimen", "android")
                                    resources.getDimensionPixelSize(resourceId)
                                }
                            }
                        }
                        // API 30 and above use the current window metrics. Older versions use the
                        // display's real size.
                        val screenHeight = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            windowManager.currentWindowMetrics.bounds.height()
                        } else {
                            val display: Display = windowManager.defaultDisplay
                            val realSize = Point()
                            display.getRealSize(realSize)
                            realSize.y
                        }
                        // Example: screen 2400, status bar 80, navigation bar 0 gives
                        // contentHeight 2320. bmHeight only differs from contentHeight when both
                        // bars are 0.
                        val contentHeight = screenHeight - statusBar - navigationBarHeight
                        val bmHeight = if (contentHeight == screenHeight) contentHeight - navigationBarHeight else contentHeight
                        // Example: contentHeight 2320 and a visible frame 1500 high gives a
                        // difference of 820, which is over 200. keyboardRect then spans from the
                        // frame's bottom to 2320 across the frame's width.
                        keyboardRect = if (!isFromAccessibility && rect.height() < contentHeight && contentHeight - rect.height() > 200L) {
                            Rect(rect.left, rect.bottom, rect.right, contentHeight)
                        } else {
                            null
                        }
                        AppLog.d("DbgTest", "keyboard:${keyboardRect}")
                        AppLog.d("DbgTest", "NavigationBarHeight:$navigationBarHeight, screenHeight:$screenHeight, contentHeight:$contentHeight, width:${rect.width()}, height:${rect.height()}, bmHeight:$bmHeight")
                        // Crops from y 0 at the frame's left and width. If the crop returns null,
                        // the whole bitmap is shown instead.
                        val background = BitmapCropper.cropBitmap(this, rect.left, 0, rect.width(), bmHeight, false)
                        AppLog.d("DbgTest", "bm is null:${background == null}")
                        imageBackground.setImageBitmap(background ?: this)
                    }
                }
                // Runs in both branches, and only once startOffset and topOffset are set, because
                // item margins subtract them.
                showResults(resultGroupLayout, resultNodes)
            }
        })
        // Taps on empty space toggle the items too, not only taps on the items themselves.
        resultGroupLayout.setOnClickListener {
            toggleResultVisibility()
        }
    }
    /**
     * Uses the system display metrics and truncates. Example: 5 dp at density 2.75 is 13.75, which
     * becomes 13 px.
     */
    private fun Int.dpToPx(): Int = run{
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this.toFloat(), Resources.getSystem().displayMetrics).toInt()
    }
    /**
     * Returns the integer pixel offset as a Float. Callers mostly convert it back with toInt.
     */
    private fun dimension(id: Int): Float = run {
        resources.getDimensionPixelOffset(id).toFloat()
    }

    /**
     * Uses the same keys that onCreate and onRestoreInstanceState read. The nodes entry is omitted
     * while nodes is null.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.run {
            putBoolean("isNeedTopMargin", isNeedTopMargin)
            putBoolean("isAccessibilityFrom", isFromAccessibility)
            nodes?.run { putParcelableArrayList("nodes", this) }
        }
    }

    /**
     * Restores the two flags and nodes from the keys written in onSaveInstanceState. A missing
     * nodes key leaves nodes null.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        savedInstanceState.run {
            isNeedTopMargin = getBoolean("isNeedTopMargin", isNeedTopMargin)
            isFromAccessibility = getBoolean("isAccessibilityFrom", isFromAccessibility)
            nodes = getParcelableArrayList("nodes")
        }
    }

    /**
     * True only when all four edges of the block lie inside area. Edges are inclusive.
     */
    private fun containsRect(block: TranslatedBlock, area: Rect): Boolean = run {
        val bounds = block.bounds
        // Example: a block at top 400 against an area whose top is 1500 fails the top test, so it
        // is drawn.
        val contains =
            bounds.left >= area.left && bounds.left <= area.right
                    && bounds.top >= area.top && bounds.top <= area.bottom
                    && bounds.right >= area.left && bounds.right <= area.right
                    && bounds.bottom >= area.top && bounds.bottom <= area.bottom
        AppLog.d("DbgTest", "in:$bounds, out:$area, contains:$contains, ${block.originalText}")
        contains
    }

    /**
     * Joins each block's original text with newlines. Null or empty nodes give an empty string.
     */
    private fun getAllSourceText(): String = run {
        val sb = StringBuilder()
        nodes?.forEach {
            if (sb.isNotEmpty()) sb.append("\n")
            sb.append(it.originalText)
        }
        sb.toString()
    }

    /**
     * Joins translated texts the same way, in the same order as getAllSourceText.
     */
    private fun getAllTranslateText(): String = run {
        val sb = StringBuilder()
        nodes?.forEach {
            if (sb.isNotEmpty()) sb.append("\n")
            sb.append(it.translatedText)
        }
        sb.toString()
    }

    /**
     * The new intent is not read. The blocks shown stay the ones from creation or the last
     * retranslation.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
    }

    /**
     * While the panel's dialog is visible, Back calls showFloatView on the panel instead of
     * leaving the activity.
     */
    override fun onBackPressed() {
        if (translatePanel?.dialogView?.visibility == View.VISIBLE) {
            translatePanel?.showFloatView()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Rebuilds every item from scratch. Old children have their click listeners cleared before
     * removeAllViews. A null layout returns before anything changes.
     */
    internal fun showResults(layout: FrameLayout?, nodes: ArrayList<TranslatedBlock>?) {
        layout?: return
        if (progressBar.visibility != View.GONE) progressBar.visibility = View.GONE
        if (layout.childCount > 0) {
            for (i in 0 until layout.childCount) {
                layout[i].setOnClickListener(null)
            }
            layout.removeAllViews()
        }
        // The item size grows by a different dimension depending on whether the blocks came from
        // accessibility or from a screenshot.
        val extendSize = if (isFromAccessibility) {
            dimension(R.dimen.gt_item_access_extend_width_height).toInt()
        } else  {
            dimension(R.dimen.gt_item_ocr_extend_width_height).toInt()
        }
        val launcherItemMinHeight = dimension(R.dimen.gt_launcher_item_min_height)
        // Only the screenshot path samples colours. This bitmap is recycled at the end of this
        // method once every item is built.
        val bitmap = if (isFromAccessibility) null else GlobalTranslateApi.impl?.bitmapTranslator?.getLastBitmap()
        // Drops blocks whose right or bottom edge is negative, meaning they lie wholly left of or
        // above the origin. Null nodes give a null list and no items.
        val list = nodes?.filterTo(ArrayList<TranslatedBlock>()) { block ->
            block.bounds.right >= 0 && block.bounds.bottom >= 0
        }
        val statusBarHeight = getStatusBarHeight(this)

        var launcherBitmap: Bitmap? = null
        if (isFromAccessibility) {
            // Launcher mode needs more than half the blocks to carry the default launcher's
            // package. Example: 3 of 5 gives 0.6, so true. 2 of 4 gives 0.5, so false. Blocks with
            // a null package count only in size.
            val isLauncherNodes = list != null && list.isNotEmpty() && list.run {
                var n = 0
                val launcher = AccessService.defaultLauncherPackageName ?: LauncherUtils.defaultLauncher(this@EvdaTraActivity)
                list.forEach {
                    it.packageName?.run {
                        if (launcher == this) {
                            n++
                        }
                    }
                }
                n / size.toFloat() > 0.5f
            }

            if (isLauncherNodes) {
                var names = launcherAppNames
                // Loads labels of all main/launcher activities. Any exception yields null, so the
                // query runs again on the next call.
                if (names == null || names.isEmpty()) {
                    names = try {
                        val pm = applicationContext.packageManager
                        val mainIntent = Intent(Intent.ACTION_MAIN, null)
                        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER)
                        val apps = pm.queryIntentActivities(mainIntent, 0)
                        apps.mapIndexedTo(ArrayList<String>()) { index, info ->
                            val name = info.loadLabel(pm).toString() //获取应用名称
                            AppLog.d("AppName", "$name:$index")
                            name
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        null
                    }
                }
                launcherAppNames = names
                if (list != null) {
                    // Takes the first block whose text is a known label and whose shape is not
                    // square, then stops searching.
                    for (block in list) {
                        if (launcherAppNames?.contains(block.originalText) == true) {
                            val h = block.bounds.height().toFloat()
                            val w = block.bounds.width().toFloat()
                            if (h > 0 && w / h != 1f) {
                                aspectRatio = w / h
                                break
                            }
                        }
                    }
                }
            }

            // A wallpaper bitmap is made only in portrait launcher mode, with storage permission
            // granted and a static wallpaper, meaning wallpaperInfo is null. The drawable is
            // rendered at its intrinsic size into an ARGB_8888 bitmap.
            launcherBitmap = if (isLauncherNodes && !ScreenUtils.isLandscape(this)) {
                val wallPaperDrawable = if (ActivityCompat.checkSelfPermission(
                        this,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    val wallPaper: WallpaperManager = WallpaperManager.getInstance(this)
                    if (wallPaper.wallpaperInfo == null) wallPaper.drawable else null
                } else null
                wallPaperDrawable?.run {
                    val bmp = Bitmap.createBitmap(intrinsicWidth, intrinsicHeight, Bitmap.Config.ARGB_8888)
                    val canvas = Canvas(bmp)
                    setBounds(0, 0, canvas.width, canvas.height)
                    draw(canvas)
                    bmp
                }
            } else null
        }
        list?.forEach {
            // Skips blocks lying wholly inside keyboardRect. Every block is drawn when
            // keyboardRect is null.
            if (keyboardRect.run { this == null || !containsRect(it, this) }) {
                val textView = AppCompatTextView(this).apply {
                    setPadding(this@EvdaTraActivity.paddingLeft, 0, this@EvdaTraActivity.paddingRight, 0)
                    this.elevation = dimension(R.dimen.gt_item_elevation)
                    setOnClickListener(itemClickListener)
                    // Text auto-sizes uniformly from 5 to 14 sp in 1 sp steps to fit the item's
                    // fixed size.
                    TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                        this,
                        5,
                        14,
                        1,
                        TypedValue.COMPLEX_UNIT_SP
                    )
                    gravity = if (isFromAccessibility) Gravity.CENTER else Gravity.CENTER_VERTICAL or Gravity.START
                }

                // Translated text is shown only when status is 1 and the original is empty or the
                // translation is non-empty. Example: status 1, original "Hi" and translation ""
                // show the error string, as does any other status.
                textView.text = if (it.status == 1 && (it.originalText.isEmpty() || !it.translatedText.isNullOrEmpty())) it.translatedText else textView.resources.getString(R.string.gt_text_translating_error)

                // There are three background sources. With no bitmap the themed drawable is used.
                // With a bitmap either a blurred crop or, if that fails, the themed drawable. The
                // wallpaper crop below can then replace either.
                if (bitmap == null) {
                    textView.setTextColor(ContextCompat.getColor(applicationContext, R.color.gt_txt_color))
                    applyItemBackground(textView)
                } else {
                    var textColor: Int
                    run {
                        // The crop adds 5 dp around the block on each side. Left and top are
                        // clamped at 0.
                        val bmp = BitmapCropper.cropBitmap(
                            bitmap,
                            max(0, it.bounds.left - 5.dpToPx()),
                            max(0, it.bounds.top - 5.dpToPx()),
                            it.bounds.width() + 10.dpToPx(),
                            it.bounds.height() + 10.dpToPx(),
                            false
                        )
                        val colorSource = bmp ?: bitmap
                        // The text colour is sampled from the crop, or from the whole bitmap when
                        // cropping returns null.
                        textColor = BitmapColorUtils.textColorFor(colorSource, null)
                        val context: Context? = applicationContext
                        val blurred = if (bmp != null && context != null) {
                            // Downscale, then blur the crop with RenderScript
                            val sample = BitmapCropper.BLUR_SCALE
                            val input = Bitmap.createScaledBitmap(
                                bmp,
                                Math.round(bmp.width * sample),
                                Math.round(bmp.height * sample),
                                false
                            )
                            // The output starts as a copy of the scaled input, with the same size
                            // and config, and is then overwritten by the blur.
                            val output = Bitmap.createBitmap(input)
                            val renderScript = RenderScript.create(context)
                            val blur = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript))
                            val inAllocation = Allocation.createFromBitmap(renderScript, input)
                            val outAllocation = Allocation.createFromBitmap(renderScript, output)
                            blur.setRadius(BitmapCropper.BLUR_RADIUS)
                            blur.setInput(inAllocation)
                            blur.forEach(outAllocation)
                            outAllocation.copyTo(output)
                            // Each block's RenderScript objects are freed once the blur is copied out.
                            inAllocation.destroy()
                            outAllocation.destroy()
                            blur.destroy()
                            renderScript.destroy()
                            output
                        } else null
                        // Without a blurred crop the themed drawable is used, but the sampled text
                        // colour is still applied.
                        if (blurred != null) {
                            textView.background = BitmapDrawable(textView.resources, blurred)
                            textView.setTextColor(textColor)
                        } else {
                            textView.setTextColor(textColor)
                            applyItemBackground(textView)
                        }
                    }
                }

                // Resolved per block, preferring the accessibility service's launcher package over
                // the LauncherUtils lookup.
                val defaultLauncher = AccessService.defaultLauncherPackageName ?: LauncherUtils.defaultLauncher(this@EvdaTraActivity)
                val isDefLauncher = it.packageName == defaultLauncher
                // A launcher node is a default-launcher block whose text, after removing the first
                // "●" and trimming, is a known label. Failing that, its width/height ratio must
                // lie within 0.05 of the expected ratio. Example: expected 0.85 accepts 0.80 to
                // 0.90, so 85x100 passes.
                val isLauncherNode = run {
                    if (isDefLauncher) {
                        var text = it.originalText
                        if (text.contains("●")) {
                            text = text.replaceFirst("●", "").trim()
                        }
                        if (launcherAppNames.run { this?.contains(text) == true }) {
                            true
                        } else {
                            it.bounds.run {
                                val ratio = width() * 1f / (height() * 1f)
                                val landscape = ScreenUtils.isLandscape(this@EvdaTraActivity)
                                val expectedRatio = aspectRatio ?: if (landscape) 1.2f else 0.85f
                                ratio <= expectedRatio + 0.05f && expectedRatio - 0.05f <= ratio
                            }
                        }
                    } else {
                        false
                    }
                }
                // Example: width 200, extendSize 10 and fixStartWidth 12 give 210 - 24 = 186. The
                // margin adds 12, so default-launcher items shrink equally on both sides.
                var itemWidth = it.bounds.width() + extendSize
                var itemHeight = it.bounds.height() + extendSize
                val fixStartWidth = dimension(R.dimen.gt_launcher_fix_start_width).toInt()
                val fixStartHeight = dimension(R.dimen.gt_launcher_fix_start_height).toInt()
                val fixWidth = if (isDefLauncher) fixStartWidth else 0
                var fixHeight = if (isDefLauncher) fixStartHeight else 0
                if (isDefLauncher) {
                    itemWidth -= fixStartWidth * 2
                    itemHeight -= fixStartHeight * 2
                }
                // Launcher nodes keep only a text strip below the icon. Example: itemHeight 300,
                // logo 150, min 60, margin 10 give top margin 40 and logoHeight 200. textTop is
                // 100 and textHeight 60, so fixHeight becomes 200 and itemHeight 60.
                if (isLauncherNode) {
                    // Keep only the app-name part below the launcher icon
                    val logoSize = dimension(R.dimen.gt_launcher_logo_wh).toInt()
                    val minHeight = itemMinHeight
                    val logoMargin = dimension(R.dimen.gt_launcher_logo_margin_app_name).toInt()
                    val logoTopMargin = max(0, (itemHeight - (logoSize + minHeight + logoMargin)) / 2)
                    launcherLogoTopMargin = logoTopMargin
                    var logoHeight = logoSize + logoTopMargin + logoMargin
                    // If the item cannot hold the logo block, fixed dp heights are used instead.
                    // One listed launcher package gets its own values. If it still cannot fit,
                    // logoHeight is 0 and the item is not shifted.
                    if (itemHeight <= logoHeight) {
                        logoHeight = if (ScreenUtils.isLandscape(this)) logoSize + 16.dpToPx() else logoSize + 20.dpToPx()
                        if ("com.transsion.itel.launcher" == LauncherUtils.defaultLauncher(this)) {
                            logoHeight = if (ScreenUtils.isLandscape(this)) logoSize + 10.dpToPx() else logoSize + 30.dpToPx()
                        }
                    }
                    if (itemHeight <= logoHeight) {
                        logoHeight = 0
                    }
                    var textTop = itemHeight - logoHeight
                    var textHeight = textTop - (launcherLogoTopMargin ?: 0)
                    // Enforces the minimum height by pinning a strip of itemMinHeight to the
                    // item's bottom. fixHeight then becomes itemHeight minus itemMinHeight.
                    if (textHeight < itemMinHeight) {
                        textTop = itemHeight - itemMinHeight
                        textHeight = itemMinHeight
                    }
                    fixHeight = itemHeight - textTop
                    itemHeight = textHeight
                }
                // Margins are block position minus the window offset, minus 1 dp, plus the
                // launcher fix. In RTL the same value goes into marginEnd with TOP|END gravity.
                val layoutParams: FrameLayout.LayoutParams = FrameLayout.LayoutParams(itemWidth, itemHeight).apply {
                    if (this@EvdaTraActivity.isRtl)
                        marginEnd = it.bounds.left - (this@EvdaTraActivity.startOffset ?: 0) - 1.dpToPx() + fixWidth
                    else
                        marginStart = it.bounds.left - (this@EvdaTraActivity.startOffset ?: 0) - 1.dpToPx() + fixWidth
                    this.topMargin = it.bounds.top - (this@EvdaTraActivity.topOffset ?: 0) + fixHeight
                    gravity = if (this@EvdaTraActivity.isRtl) Gravity.TOP or Gravity.END else Gravity.TOP or Gravity.START
                }
                val height = layoutParams.height
                // From accessibility without a wallpaper, items at least launcherItemMinHeight
                // tall get the 8 corner and shorter ones the 4 corner. Every other case gets the 2
                // corner.
                val radius = if (isFromAccessibility && height >= launcherItemMinHeight && launcherBitmap == null) dimension(R.dimen.gt_item_bg_corner_8)
                else if (isFromAccessibility && launcherBitmap == null) dimension(R.dimen.gt_item_bg_corner_4)
                else dimension(R.dimen.gt_item_bg_corner_2)
                MyViewOutlineProvider(radius).outline(textView)
                // The wallpaper is cropped at the item's own margins, with y shifted down by the
                // status bar height. Text colour comes from the tile, or from the whole wallpaper
                // when the crop fails. Elevation is dropped to 0.
                launcherBitmap?.let { wallpaper ->
                    val xOffset = if (isRtl) layoutParams.marginEnd else layoutParams.marginStart
                    val yOffset = layoutParams.topMargin
                    val wallpaperTile = BitmapCropper.cropBitmap(wallpaper, xOffset, yOffset + statusBarHeight, layoutParams.width, height, false )
                    if (wallpaperTile != null) {
                        textView.background = BitmapDrawable(resources, wallpaperTile)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) textView.outlineSpotShadowColor = Color.TRANSPARENT
                    }
                    val wallpaperTextColor = BitmapColorUtils.textColorFor(wallpaperTile ?: wallpaper, null)
                    textView.elevation = 0f
                    textView.setTextColor(wallpaperTextColor)
                }
                layout.addView(textView, layoutParams)
            }
        }
        // Recycling happens only after all items have finished sampling and blurring this bitmap.
        // Failures are only printed.
        if (bitmap != null) {
            try { if (!bitmap.isRecycled) bitmap.recycle() } catch (e: Exception) { e.printStackTrace() }
        }
        // Stores the unfiltered input, including blocks that were skipped or clipped, so saving
        // and retranslation see every block.
        this.nodes = nodes
        // The bottom bar and language loading wait until the activity is resumed.
        lifecycleScope.launchWhenResumed {
            bottomBarLayout.visibility = View.VISIBLE
            loadLanguageCoroutine()
        }
    }

    /**
     * Reads the dimension once, then returns the cached minItemHeight.
     */
    private val itemMinHeight: Int
        get() = minItemHeight ?: dimension(R.dimen.gt_item_min_height).toInt().also { height -> minItemHeight = height }

    /**
     * Uses a rectangle with the theme's general colour at 95% alpha. On API 28 and above the spot
     * shadow takes the opposite theme colour: 95% alpha in dark mode, 26% in light mode.
     */
    private fun applyItemBackground(textView: AppCompatTextView) {
        val drawable = GradientDrawable()
        drawable.shape = GradientDrawable.RECTANGLE
        if (ResultDisplay.isDarkMode(this)) {
            drawable.setColor(colorWithAlpha(R.color.gt_general_bg_dark_color, 0.95f))
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) textView.outlineSpotShadowColor = colorWithAlpha(R.color.gt_general_bg_color, 0.95f)
        } else {
            drawable.setColor(colorWithAlpha(R.color.gt_general_bg_color, 0.95f))
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) textView.outlineSpotShadowColor = colorWithAlpha(R.color.gt_general_bg_dark_color, 0.26f)
        }
        textView.background = drawable
    }

    /**
     * Clamps alpha to 0..1 and scales it to 0..255 with truncation. Example: 0.95 gives 242.25, so
     * the alpha byte is 242.
     */
    private fun colorWithAlpha(@ColorRes id: Int, alpha: Float): Int = run {
        val color = ContextCompat.getColor(this, id)
        val safePercentage = min(1f, max(0f, alpha))
        val alphaChannel = 255f * safePercentage
        if (0f <= alphaChannel && alphaChannel <= 255f) {
            ColorUtils.setAlphaComponent(color, alphaChannel.toInt())
        } else {
            id
        }
    }

    /**
     * Turns off the transition animation whenever the activity pauses.
     */
    override fun onPause() {
        super.onPause()
        overridePendingTransition(0, 0)
    }

    /**
     * Clears the panel, the nodes and the shared translate state as soon as finishing starts.
     * onDestroy repeats the same cleanup.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(0, 0)
        translatePanel?.removeViews()
        translatePanel = null
        nodes = null
        isTranslating = false
        GlobalTranslateApi.translateDoneState()
    }

    /**
     * The receiver is unregistered first, then the finish action is broadcast locally before the
     * superclass teardown and the shared cleanup.
     */
    override fun onDestroy() {
        LocalBroadcastManager.getInstance(applicationContext)
            .unregisterReceiver(exitReceiver)
        LocalBroadcastManager.getInstance(applicationContext)
            .sendBroadcast(Intent("com.cylerex.overlay.BROADCAST_ACTION_FLOATING_FINISH_MULTI"))
        super.onDestroy()
        translatePanel?.removeViews()
        translatePanel = null
        nodes = null
        isTranslating = false
        GlobalTranslateApi.translateDoneState()
    }

    /**
     * Callable from the IO coroutine, because the flag and progress bar are updated in a
     * main-thread coroutine.
     */
    private fun startTranslation() {
        lifecycleScope.launch(Dispatchers.Main) {
            isTranslating = true
            progressBar.visibility = View.VISIBLE
        }
    }

    /**
     * Switches to the main thread. Success redraws through showResults, which hides the progress
     * bar. Failure only hides the bar and keeps the current items.
     */
    private fun sendTranslateResult(success: Boolean, nodes: ArrayList<TranslatedBlock>?, lang: String) {
        lifecycleScope.launch(Dispatchers.Main) {
            isTranslating = false
            translatePanel?.setDstLanguage(lang)
            if (success) {
                showResults(resultGroupLayout, nodes)
            } else {
                progressBar.visibility = View.GONE
            }
        }
    }

    /**
     * Logs, then finishes. onDestroy then runs the shared cleanup.
     */
    internal fun failAndFinish() {
        Log.w("Hi-GT_DbgCar", "reTranslateFailed.")
        finish()
    }

    /** 重新翻译流程 **/
    override fun onLanguageSelected(fromLanguageCode: String, toLanguageCode: String) {
        // Does nothing when both codes equal the panel's current ones. The requests below use ""
        // and LanguageConfig.getTargetLanguage() after setLanguageTag.
        val isSameFrom = translatePanel?.sourceCode == fromLanguageCode
        val isSameTo = translatePanel?.targetCode == toLanguageCode
        val msg = "onSelected, $fromLanguageCode->$toLanguageCode :${isFromAccessibility}, srcSame:$isSameFrom, dstSame:$isSameTo"
        if (AppLog.isDebug) Log.i("Hi-GT_DbgCar", msg)
        if (isSameFrom && isSameTo) return
        // The new tags are stored globally and shown in the panel before any request starts.
        GlobalTranslateApi.setLanguageTag(fromLanguageCode, toLanguageCode)
        translatePanel?.setDstLanguage(toLanguageCode)
        translatePanel?.setSrcLanguage(fromLanguageCode)
        // Runs off the main thread. The accessibility path retranslates the stored texts. The
        // screenshot path runs recognition again on the last bitmap.
        lifecycleScope.launch(Dispatchers.IO) {
            if (isFromAccessibility) {
                if (nodes != null) startTranslation()
                val translator = GlobalTranslateApi.impl
                when {
                    // Without a translator instance nothing can be retried, so the activity
                    // closes.
                    translator == null -> failAndFinish()
                    else -> {
                        val list = nodes
                        startTranslation()
                        val imgTranslator = translator.bitmapTranslator
                        when {
                            imgTranslator == null -> sendTranslateResult(false, null, toLanguageCode)
                            // With no stored blocks, the last recognition result is rebuilt into
                            // blocks in place of translating texts.
                            list == null || list.isEmpty() -> {
                                //无法从accessibility查询nodes时，重新翻译img
                                val lastResult = imgTranslator.lastResult
                                when {
                                    lastResult == null -> sendTranslateResult(false, null, toLanguageCode)
                                    // destroyed is checked before and after each blocking call.
                                    // When set, the activity finishes unless it already is, and no
                                    // result is sent.
                                    imgTranslator.destroyed -> {
                                        Log.w("Hi-GT_DbgCar", "reTranslate, start, isDestroy.")
                                        if (!isFinishing) finish()
                                    }
                                    else -> {
                                        val result = imgTranslator.buildTranslatedBlocks(lastResult, "", LanguageConfig.getTargetLanguage())
                                        if (imgTranslator.destroyed) {
                                            Log.w("Hi-GT_DbgCar", "reTranslate, translates, isDestroy.")
                                            if (!isFinishing) finish()
                                        } else {
                                            sendTranslateResult(!result.isNullOrEmpty(), result, toLanguageCode)
                                        }
                                    }
                                }
                            }
                            else -> {
                                if (imgTranslator.destroyed) {
                                    Log.w("Hi-GT_DbgCar", "reTranslate, start, isDestroy.")
                                    if (!isFinishing) finish()
                                } else {
                                    // An empty source language is passed. The target comes from
                                    // LanguageConfig, which setLanguageTag updated above.
                                    val fromLang = ""
                                    val toLang = LanguageConfig.getTargetLanguage()
                                    val srcRect = ArrayList<Rect>()
                                    val srcTexts = ArrayList<String>()
                                    for (node in list) {
                                        srcRect.add(node.bounds)
                                        srcTexts.add(node.originalText)
                                    }
                                    val srcLength = srcTexts.size
                                    AppLog.d("translate", "translate start.language:$fromLang, $toLang")
                                    AppLog.d("translate", "translate start.request:$srcTexts")
                                    val destText = imgTranslator.translateTexts(srcTexts, fromLang, toLang)
                                    val result = if (imgTranslator.destroyed) {
                                        AppLog.e("translates, isDestroy.")
                                        null
                                    } else {
                                        // The response must have one entry per request. A null or
                                        // different-sized response becomes a null result, so the
                                        // redraw is reported as failed.
                                        if (destText == null || srcLength != destText.size) {
                                            AppLog.e("translate", "translate failed.request:$srcTexts")
                                            AppLog.e("translate", "translate failed.response:${destText?.toList()}")
                                            null
                                        } else {
                                            val blocks = ArrayList<TranslatedBlock>()
                                            AppLog.d("translate", "translate success.request:$srcTexts")
                                            AppLog.d("translate", "translate success.response:${destText.toList()}")
                                            for (index in 0 until srcLength) {
                                                val srcText = srcTexts[index]
                                                val dest = destText[index]
                                                // Status 1 marks a non-empty translation and -1 an
                                                // empty one. showResults shows the error string for
                                                // -1.
                                                val destState = if (!TextUtils.isEmpty(dest)) 1 else -1
                                                if (AppLog.isDebug) Log.i("Hi-GT_DbgCar", "response, $srcText:$dest")
                                                // Each new block reuses the bounds at the same index
                                                // as its source text.
                                                blocks.add(TranslatedBlock(srcText, dest, destState, srcRect[index], null))
                                            }
                                            blocks
                                        }
                                    }
                                    if (imgTranslator.destroyed) {
                                        Log.w("Hi-GT_DbgCar", "reTranslate, translates, isDestroy.")
                                        if (!isFinishing) finish()
                                    } else {
                                        sendTranslateResult(!result.isNullOrEmpty(), result, toLanguageCode)
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // The screenshot path runs recognition on the last bitmap with the configured
                // source language, then builds blocks for the target language.
                val translator = GlobalTranslateApi.impl
                when (translator) {
                    null -> failAndFinish()
                    else -> {
                        startTranslation()
                        val bitmapTranslator = translator.bitmapTranslator
                        when (bitmapTranslator)  {
                            // The panel gets the global target language, or "en" when none is set.
                            null -> sendTranslateResult(false, null, GlobalTranslateApi.targetLanguage ?: "en")
                            else -> {
                                val result = bitmapTranslator.getLastBitmap()?.run { bitmapTranslator.bitmapToText(this, LanguageConfig.getSourceLanguage()) }
                                when {
                                    result == null -> sendTranslateResult(false, null, GlobalTranslateApi.targetLanguage ?: "en")
                                    bitmapTranslator.destroyed -> {
                                        Log.w("Hi-GT_DbgCar", "reTranslate, start, isDestroy.")
                                        if (!isFinishing) finish()
                                    }
                                    else -> {
                                        val translated = bitmapTranslator.buildTranslatedBlocks(result, "", LanguageConfig.getTargetLanguage())
                                        if (bitmapTranslator.destroyed) {
                                            Log.w("Hi-GT_DbgCar", "reTranslate, translates, isDestroy.")
                                            if (!isFinishing) finish()
                                        } else {
                                            sendTranslateResult(!translated.isNullOrEmpty(), translated, GlobalTranslateApi.targetLanguage ?: "en")
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /** 跳转到翻译 **/
    override fun onOpenHiTranslate(context: Context, fromLanguageCode: String?, toLanguageCode: String?) {
        // Null codes fall back to the configured source and target languages.
        val from = fromLanguageCode ?: LanguageConfig.getSourceLanguage()
        val to = toLanguageCode ?: LanguageConfig.getTargetLanguage()
        AppLog.d("Dbg", "toHiTranslate, f1:$fromLanguageCode,t1:$toLanguageCode, from:$from,to:$to")
        AppLog.d("Dbg", "allSource:${getAllSourceText()}")
        AppLog.d("Dbg", "allTranslate:${getAllTranslateText()}")
        val sourceText = getAllSourceText()
        val translatedText = getAllTranslateText()
        try {
            // Builds a custom-scheme URI carrying all source and translated texts, with the texts
            // URI-encoded and the language codes inserted as they are. If the callback throws, a
            // store details intent is tried, and its failure is only printed.
            val uri = "hitranslate://com.zaz.translate/dictionaryv2?text=${Uri.encode(sourceText)}&from=$from&to=$to&translate=${Uri.encode(translatedText)}"
            GlobalTranslateApi.callback(GlobalTranslateApi.FLAT_CODE_ENTER_TRANSLATE_PAGE, uri)
        } catch (e: Exception) {
            e.printStackTrace()
            try {
                val intent = Intent().apply {
                    action = Intent.ACTION_VIEW
                    data = Uri.parse("market://details?id=com.zaz.translate")
                }
                startActivity(intent)
            } catch (e1: Exception) {
                e1.printStackTrace()
            }
        }
        // Finishes after every outcome, whether the hand-off succeeded or both attempts failed.
        finish()
    }

}
