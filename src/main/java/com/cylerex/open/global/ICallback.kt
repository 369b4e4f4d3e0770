/*
 * A single-method callback through which the library reports status codes to the host app; msg may
 * be null.
 */
package com.cylerex.open.global

/**
 * The host app's callback: hears every code GlobalTranslateApi reports (FLAT_CODE_TRANSLATE_DONE,
 * FLAT_CODE_ENTER_TRANSLATE_PAGE with the page URI, and the ERROR_CODE_* values).
 */
fun interface ICallback {
    fun onCallback(code: Int, msg: String?)
}
