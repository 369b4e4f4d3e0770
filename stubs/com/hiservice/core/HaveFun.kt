// Stand-in for the cloud OCR and translation SDK's session object: no cloud is reached. It keeps
// the credentials and a cache folder; textrecognize and translate hand the work on to Debian's
// tesseract and apertium.
package com.hiservice.core

import android.content.Context
import java.io.File
import java.util.concurrent.TimeUnit

class HaveFun private constructor(val appKey: String, val appSecret: String, val cacheDir: File) {
    companion object {
        /** A session for these credentials, or null when either is missing. */
        @JvmStatic
        fun initialization(context: Context, key: String, secret: String): HaveFun? =
            if (key.isEmpty() || secret.isEmpty()) null else HaveFun(key, secret, context.applicationContext.cacheDir)
    }
}

/** Runs one of Debian's programs with [input] on its standard input; its output, or null when it fails. */
internal fun runProgram(command: List<String>, input: String = ""): String? {
    val process = ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start()
    process.outputStream.bufferedWriter().use { it.write(input) }
    val output = process.inputStream.bufferedReader().readText()
    return if (process.waitFor(60, TimeUnit.SECONDS) && process.exitValue() == 0) output else null
}
