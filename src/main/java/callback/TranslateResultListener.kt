/*
 * A single-method callback that ServiceBinder and TranslateUnbindCallback call with the outcome of
 * reaching the translator package.
 */
package callback

/**
 * Hears whether the translator package took the translation (true) or it must run here (false).
 */
interface TranslateResultListener {
    fun onResult(success: Boolean)
}
