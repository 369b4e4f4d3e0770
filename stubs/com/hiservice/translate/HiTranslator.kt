// Stand-in for the cloud SDK's translation: hands the texts to Debian's apertium, one line each,
// in the installed mode for the pair (2-letter codes become apertium's 3-letter ones).
package com.hiservice.translate

import com.hiservice.core.HaveFun
import java.util.Locale
import java.util.concurrent.TimeUnit

object HiTranslator {
    class TranslateResult(val isSuccess: Boolean, val result: Texts?)

    class Texts(val texts: Array<String?>)
}

private val failed = HiTranslator.TranslateResult(false, null)

private fun iso3(code: String) = Locale(code).isO3Language

private fun run(vararg command: String, input: String = ""): String? {
    val process = ProcessBuilder(*command).redirectError(ProcessBuilder.Redirect.DISCARD).start()
    process.outputStream.bufferedWriter().use { it.write(input) }
    val output = process.inputStream.bufferedReader().readText()
    return if (process.waitFor(60, TimeUnit.SECONDS) && process.exitValue() == 0) output else null
}

/**
 * Translates [texts] from [source] into [target]. With no source ("" or "auto") the installed pair
 * into the target is used. A pair that is not installed gives an unsuccessful result.
 */
fun evdaTra(haveFun: HaveFun, source: String, target: String, texts: Array<String>): HiTranslator.TranslateResult {
    if (texts.isEmpty()) return HiTranslator.TranslateResult(true, HiTranslator.Texts(emptyArray()))
    return try {
        val to = iso3(target)
        val modes = run("apertium", "-l")?.lines()?.map { it.trim() } ?: return failed
        val mode = if (source.isEmpty() || source == "auto") {
            modes.firstOrNull { it.endsWith("-$to") && !it.startsWith("$to-") }
        } else {
            "${iso3(source)}-$to".takeIf { it in modes }
        } ?: return failed
        val input = texts.joinToString("\n") { it.replace('\n', ' ') } + "\n"
        val lines = run("apertium", "-u", mode, input = input)?.split("\n") ?: return failed
        if (lines.size < texts.size) return failed
        HiTranslator.TranslateResult(true, HiTranslator.Texts(Array(texts.size) { lines[it].trim() }))
    } catch (e: Exception) {
        e.printStackTrace()
        failed
    }
}
