// Stand-in for the cloud SDK's translation: hands the texts to Debian's apertium, one paragraph each,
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
 * Translates [texts] from [source] into [target]. With no source ("" or "auto") the source is the
 * language whose installed mode marks the fewest unknown words ('*'); texts found to be in the target
 * come back unchanged. A pair that is not installed gives an unsuccessful result.
 */
fun evdaTra(haveFun: HaveFun, source: String, target: String, texts: Array<String>): HiTranslator.TranslateResult {
    if (texts.isEmpty()) return HiTranslator.TranslateResult(true, HiTranslator.Texts(emptyArray()))
    return try {
        val to = iso3(target)
        val modes = runProgram(listOf("apertium", "-l"))?.lines()?.map { it.trim() } ?: return failed
        val input = texts.joinToString("\n\n") { it.replace('\n', ' ') } + "\n"
        val from = if (source.isEmpty() || source == "auto") {
            val found = modes.filter { '-' in it }.distinctBy { it.substringBefore('-') }.minByOrNull { mode ->
                runProgram(listOf("apertium", mode), input)?.count { it == '*' } ?: Int.MAX_VALUE
            }?.substringBefore('-') ?: return failed
            if (found == to) return HiTranslator.TranslateResult(true, HiTranslator.Texts(Array(texts.size) { texts[it] }))
            found
        } else {
            iso3(source)
        }
        val mode = "$from-$to".takeIf { it in modes } ?: return failed
        val paragraphs = runProgram(listOf("apertium", "-u", mode), input)?.split("\n\n") ?: return failed
        if (paragraphs.size < texts.size) return failed
        HiTranslator.TranslateResult(true, HiTranslator.Texts(Array(texts.size) { paragraphs[it].trim() }))
    } catch (e: Exception) {
        e.printStackTrace()
        failed
    }
}
