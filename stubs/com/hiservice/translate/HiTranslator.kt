// Stand-in for the cloud SDK's translation: hands the texts to Debian's apertium, one line each,
// in the installed mode for the pair (2-letter codes become apertium's 3-letter ones).
package com.hiservice.translate

import com.hiservice.core.HaveFun
import com.hiservice.core.runProgram
import java.util.Locale

object HiTranslator {
    class TranslateResult(val isSuccess: Boolean, val result: Texts?)

    class Texts(val texts: Array<String?>)
}

private val failed = HiTranslator.TranslateResult(false, null)

private fun iso3(code: String) = Locale(code).isO3Language

/**
 * Translates [texts] from [source] into [target]. With no source ("" or "auto") the installed pair
 * into the target is used. A pair that is not installed gives an unsuccessful result.
 */
fun evdaTra(haveFun: HaveFun, source: String, target: String, texts: Array<String>): HiTranslator.TranslateResult {
    if (texts.isEmpty()) return HiTranslator.TranslateResult(true, HiTranslator.Texts(emptyArray()))
    return try {
        val to = iso3(target)
        val modes = runProgram(listOf("apertium", "-l"))?.lines()?.map { it.trim() } ?: return failed
        val mode = if (source.isEmpty() || source == "auto") {
            modes.firstOrNull { it.endsWith("-$to") && !it.startsWith("$to-") }
        } else {
            "${iso3(source)}-$to".takeIf { it in modes }
        } ?: return failed
        val input = texts.joinToString("\n") { it.replace('\n', ' ') } + "\n"
        val lines = runProgram(listOf("apertium", "-u", mode), input)?.split("\n") ?: return failed
        if (lines.size < texts.size) return failed
        HiTranslator.TranslateResult(true, HiTranslator.Texts(Array(texts.size) { lines[it].trim() }))
    } catch (e: Exception) {
        e.printStackTrace()
        failed
    }
}
