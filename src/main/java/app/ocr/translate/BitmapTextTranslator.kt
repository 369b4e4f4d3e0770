/*
 * Turns a screenshot into translated, positioned text blocks. parseBitmap saves the image, cuts
 * off the status bar, runs recognition through the HaveFun translator and parses the returned JSON
 * into a VisionRecognizeResult. It then translates every block text in one batch and hands
 * TranslatedBlock items to ResultDisplay. Callbacks to ImageCacheUtils and ResultDisplay go
 * through runOnMainThread, so the pipeline itself may run on a worker thread. The destroyed flag
 * is set from outside and re-checked after each slow step, and imagePath and lastResult keep the
 * latest saved image and recognition result.
 */
package app.ocr.translate

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import cache.ImageCacheUtils
import com.google.gson.Gson
import com.hiservice.core.HaveFun
import com.hiservice.textrecognize.setGoogleOcrDebug
import com.hiservice.textrecognize.setGoogleOcrEnable
import com.hiservice.textrecognize.setGoogleOcrKey
import com.hiservice.textrecognize.visionChooseRecognizes
import com.hiservice.translate.HiTranslator
import com.hiservice.translate.evdaTra
import com.cylerex.inner.overlay.ocr.Block
import com.cylerex.inner.overlay.ocr.VisionRecognizeResult
import com.cylerex.open.global.GlobalTranslateApi
import language.LanguageConfig
import log.AppLog
import evdatra.ResultDisplay
import evdatra.TranslatedBlock
import screen.getStatusBarHeight
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlin.math.max
import kotlin.math.min

/**
 * 根据bitmap去翻译文字
 */
class BitmapTextTranslator(
    context: Context,
) {
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * Created once per instance from the global app key and secret; while it is null, recognition
     * and translation both yield null.
     */
    private var translator: HaveFun? = HaveFun.initialization(
        context,
        GlobalTranslateApi.appKey ?: "",
        GlobalTranslateApi.appSecret ?: ""
    )
    /**
     * Set by bitmapToText to the last accepted recognition result; cleared when parsing fails or a
     * non-200 result has no blocks.
     */
    internal var lastResult: VisionRecognizeResult? = null

    /**
     * Path of the last successfully saved image, decoded by getLastBitmap; null until a save with
     * isLast succeeds.
     */
    private var imagePath: String? = null

    internal var destroyed = false

    internal fun saveBitmap(
        context: Context,
        bitmap: Bitmap,
        fileName: String = "image_last.jpg",
        isLast: Boolean = true,
    ) {
        // Clearing first means a failed save leaves getLastBitmap returning null instead of an
        // older image.
        if (isLast) {
            imagePath = null
        }

        val pictureFile = File(context.applicationContext.externalCacheDir, fileName)
        if (pictureFile.exists()) {
            pictureFile.delete()
        }
        var success = false
        try {
            if (!pictureFile.isDirectory) {
                // The file was just deleted, so this normally creates it; the JPEG is written at
                // quality 100 and use closes the stream.
                if (pictureFile.exists() || pictureFile.createNewFile()) {
                    FileOutputStream(pictureFile.absolutePath).use { out ->
                        success = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
                    }
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }

        if (success) {
            if (isLast) {
                imagePath = pictureFile.absolutePath
            }
        } else {
            // On failure the file is only scheduled for deletion at VM exit, and imagePath stays
            // null.
            pictureFile.deleteOnExit()
        }
    }

    /**
     * 解析bitmap
     */
    fun parseBitmap(context: Context, bitmapIn: Bitmap): Int {
        // 1. notify parse start
        runOnMainThread { ImageCacheUtils.onParseStart(context) }

        // 保存截图
        saveBitmap(context, bitmapIn)

        // 2. Crop bitmap
        val statusHeight = getStatusBarHeight(context)
        // 剪掉状态栏
        var isCropStatusBar = true
        // Removes statusHeight rows from the top without recycling bitmapIn, which is still needed
        // as a fallback if cropping fails.
        val bitmap = BitmapCropper.cropBitmap(
            bitmapIn,
            0,
            statusHeight,
            bitmapIn.width,
            bitmapIn.height - statusHeight,
            false
        )
        // On success the cropped image overwrites the screenshot saved under the same name, so
        // imagePath then points at the cropped version; on failure the full screenshot is used and
        // isCropStatusBar tells the display so.
        if (bitmap == null) {
            isCropStatusBar = false
            AppLog.e("crop bitmap failed!!!, $statusHeight, ${bitmapIn.width}, ${bitmapIn.height}")
        } else {
            // 保存裁剪后的图片
            saveBitmap(context, bitmap, "image_last.jpg")
        }

        // 3. Bitmap to text
        val result = bitmapToText(bitmap ?: bitmapIn, LanguageConfig.getSourceLanguage()) ?: run {
            // With no recognition result, failure is reported on the main thread and 1 is
            // returned.
            runOnMainThread { resetState(context) }
            return 1
        }
        if (destroyed) {
            Log.w("Hi-GT_SkyCar", "parseBitmap, bitmapToText, isDestroy.")
            return -1
        }

        // 4. Translate
        val sourceLang = ""
        val targetLang = LanguageConfig.getTargetLanguage()
        // A failed translation returns null here but still reaches deliverResult, which treats
        // null as failure, so parseBitmap returns 0 in that case too.
        val translatedBlocks = buildTranslatedBlocks(result, sourceLang, targetLang)
        if (destroyed) {
            Log.w("Hi-GT_SkyCar", "parseBitmap, translates, isDestroy.")
            return -1
        }

        // 5. 展示翻译结果（在主线程）
        runOnMainThread { deliverResult(translatedBlocks, context, isCropStatusBar) }
        return 0
    }

    private fun resetState(context: Context) {
        ImageCacheUtils.onParseFailed(context)
        ImageCacheUtils.release(context, destroyed)
    }

    private fun deliverResult(
        translatedBlocks: ArrayList<TranslatedBlock>?,
        context: Context,
        isCropStatusBar: Boolean,
    ) {
        // Re-checked because destroy may happen after the post and before this runs on the main
        // thread.
        if (destroyed) {
            Log.w("Hi-GT_SkyCar", "parseBitmap, translates, main. isDestroy.")
            return
        }
        // Null or empty blocks take the same failure path as resetState: notify failure, then
        // release with the current destroyed flag.
        if (translatedBlocks.isNullOrEmpty()) {
            ImageCacheUtils.onParseFailed(context)
            ImageCacheUtils.release(context, destroyed)
        } else {
            ResultDisplay.show(
                context,
                translatedBlocks,
                isCropStatusBar,
                false,
            )
        }
    }

    fun getLastBitmap(): Bitmap? {
        // Decodes the file again on each call; null when no path is stored or decoding fails.
        return imagePath?.let { BitmapFactory.decodeFile(it) }
    }

    fun translateTexts(
        needTranslateTexts: ArrayList<String>,
        fromLanguage: String,
        toLanguage: String
    ): Array<String?>? {
        try {
            // When both languages are equal, the source is passed as an empty string rather than
            // the language code.
            val source = if (fromLanguage == toLanguage) "" else fromLanguage
            AppLog.d("translate, $fromLanguage($source), $toLanguage, $needTranslateTexts")
            // All texts go in one request; a null translator, an unsuccessful result or any
            // exception yields null.
            val result: HiTranslator.TranslateResult? = translator?.let {
                evdaTra(it, source, toLanguage, needTranslateTexts.toTypedArray())
            }

            if (result?.isSuccess == true) {
                return result.result?.texts
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }

    /**
     * 识别bitmap中的文字
     */
    internal fun bitmapToText(bitmap: Bitmap, languageType: String): VisionRecognizeResult? {
        if (destroyed) {
            Log.w("Hi-GT_SkyCar", "bitmapToText, start. isDestroy.")
            return null
        }

        // auto 时不指定识别语言
        var language = languageType
        if (language == "auto") {
            language = ""
        }

        AppLog.d("bitmap to text, $languageType, $language")

        // Google OCR switches are copied from GlobalTranslateApi.impl before every recognition and
        // default to off when impl is null.
        setGoogleOcrEnable(GlobalTranslateApi.impl?.googleOcrEnable ?: false)
        setGoogleOcrKey(GlobalTranslateApi.impl?.googleOcrKey)
        setGoogleOcrDebug(GlobalTranslateApi.impl?.googleOcrDebug ?: false)

        val value = translator?.let { visionChooseRecognizes(it, bitmap, 0, language) }
        if (null == value) {
            AppLog.e("bitmapToText, result text is null.")
            return null
        }
        if (destroyed) {
            AppLog.e("bitmapToText, visionChooseRecognizes, isDestroy.")
            return null
        }

        val result: VisionRecognizeResult? = try {
            Gson().fromJson(value, VisionRecognizeResult::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            lastResult = null
            return null
        }

        if (result == null) {
            AppLog.e("net error.text:$value")
            return null
        }

        try {
            AppLog.d("bitmap to text, code:${result.code}, msg:${result.msg}")
            for (block in result.blocks) {
                AppLog.d("bitmap to text:${block.text}, rect:${block.rect}")
            }

            // Code 200 is accepted even with no blocks; any other code is accepted only when
            // blocks exist.
            if (result.code == 200) {
                lastResult = result
                return result
            }

            val hasNoBlocks = result.blocks.isEmpty()

            // 兼容失败的情况
            lastResult = if (hasNoBlocks) null else result

            return if (hasNoBlocks) null else result
        } catch (e: Exception) {
            // Any exception while reading the fields, such as in the logging loop, still stores
            // and returns the parsed result unchecked.
            e.printStackTrace()
            lastResult = result
            return result
        }
    }

    /**
     * 翻译文字
     */
    internal fun buildTranslatedBlocks(
        result: VisionRecognizeResult,
        sourceLang: String,
        targetLang: String,
    ): ArrayList<TranslatedBlock>? {
        // blocks and textList are filled in the same order, so index i pairs a block with its text
        // and its translation.
        val blocks = ArrayList<Block>()
        val textList = ArrayList<String>()
        for (block in result.blocks) {
            // 收集要翻译的文字
            blocks.add(block)
            textList.add(block.text)
        }
        val blockCount = textList.size
        AppLog.d("translate", "translate start.language:$sourceLang, $targetLang")
        AppLog.d("translate", "translate start.request:$textList")

        val texts: Array<String?>? = translateTexts(textList, sourceLang, targetLang)
        if (destroyed) {
            AppLog.e("translates, isDestroy.")
            return null
        }

        // A response of a different length cannot be paired by index, so the whole batch is
        // dropped.
        if (texts == null || blockCount != texts.size) {
            AppLog.e("translate", "translate failed.request:$textList")
            AppLog.e("translate", "translate failed.response:${texts?.toList()}")
            return null
        }

        // 保存结果
        val translatedBlocks = ArrayList<TranslatedBlock>()
        AppLog.d("translate", "translate success.request:$textList")
        AppLog.d("translate", "translate success.response:${texts.toList()}")

        for (i in 0 until blockCount) {
            val text = textList[i]
            val translation = texts[i]
            // A null or empty translation marks the block with status -1, otherwise 1.
            val isTranslated = !TextUtils.isEmpty(translation)
            if (AppLog.isDebug) {
                Log.i("Hi-GT_SkyCar", "response, $text:$translation")
            }

            val block = blocks[i]
            val rect = Rect()
            // The rect is the bounding box of the corners: (10,20),(110,20),(110,60),(10,60) gives
            // Rect(10,20,110,60). Because right and bottom start at 0, negative coordinates are
            // clamped to 0, and a block with no corners keeps left and top at Int.MAX_VALUE.
            var left = Int.MAX_VALUE
            var top = Int.MAX_VALUE
            var right = 0
            var bottom = 0
            for (point in block.blockCorners) {
                left = min(left, point.x)
                right = max(right, point.x)

                top = min(top, point.y)
                bottom = max(bottom, point.y)
            }

            rect.left = left
            rect.top = top
            rect.right = right
            rect.bottom = bottom
            translatedBlocks.add(
                TranslatedBlock(
                    text,
                    translation,
                    if (isTranslated) 1 else -1,
                    rect,
                    null,
                )
            )
        }
        return translatedBlocks
    }

    /**
     * Runs inline when already on the main looper, so the callback finishes before returning;
     * otherwise it is posted and runs later.
     */
    private fun runOnMainThread(runnable: Runnable) {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            runnable.run()
        } else {
            mainHandler.post(runnable)
        }
    }
}
