// Stand-in for the cloud SDK's text recognition: runs Debian's tesseract on the bitmap and answers
// with the SDK's JSON (code, msg, blocks of text with rect and four corners), one block per line of
// words. The Google OCR settings are only recorded.
package com.hiservice.textrecognize

import android.graphics.Bitmap
import com.google.gson.Gson
import com.hiservice.core.HaveFun
import com.hiservice.core.runProgram
import java.io.File
import java.util.Locale

var googleOcrEnable = false
    private set
var googleOcrKey: String? = null
    private set
var googleOcrDebug = false
    private set

fun setGoogleOcrEnable(enable: Boolean) {
    googleOcrEnable = enable
}

fun setGoogleOcrKey(key: String?) {
    googleOcrKey = key
}

fun setGoogleOcrDebug(debug: Boolean) {
    googleOcrDebug = debug
}

/**
 * Recognises [bitmap] in [language] (a 2-letter code; "" lets tesseract use its default). Null when
 * tesseract fails or has no data for the language.
 */
fun visionChooseRecognizes(haveFun: HaveFun, bitmap: Bitmap, type: Int, language: String): String? {
    val image = File.createTempFile("ocr", ".png", haveFun.cacheDir)
    try {
        image.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val command = arrayListOf("tesseract", image.path, "stdout")
        if (language.isNotEmpty()) {
            command += listOf("-l", Locale(language).isO3Language)
        }
        command += "tsv"
        val tsv = runProgram(command) ?: return null
        return Gson().toJson(mapOf("code" to 200, "msg" to "success", "blocks" to linesOf(tsv)))
    } catch (e: Exception) {
        e.printStackTrace()
        return null
    } finally {
        image.delete()
    }
}

/** Groups tesseract's words (level 5 rows) by block, paragraph and line. */
private fun linesOf(tsv: String): List<Map<String, Any>> {
    val lines = LinkedHashMap<String, MutableList<List<String>>>()
    for (row in tsv.lines().drop(1)) {
        val cells = row.split('\t')
        if (cells.size < 12 || cells[0] != "5" || cells[11].isBlank()) continue
        lines.getOrPut("${cells[2]}.${cells[3]}.${cells[4]}") { ArrayList() }.add(cells)
    }
    return lines.values.map { words ->
        val left = words.minOf { it[6].toInt() }
        val top = words.minOf { it[7].toInt() }
        val right = words.maxOf { it[6].toInt() + it[8].toInt() }
        val bottom = words.maxOf { it[7].toInt() + it[9].toInt() }
        mapOf(
            "text" to words.joinToString(" ") { it[11].trim() },
            "rect" to mapOf("left" to left, "top" to top, "right" to right, "bottom" to bottom),
            "blockCorners" to listOf(left to top, right to top, right to bottom, left to bottom)
                .map { (x, y) -> mapOf("x" to x, "y" to y) },
        )
    }
}
