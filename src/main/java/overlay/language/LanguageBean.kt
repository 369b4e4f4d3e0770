/*
 * Holds one language as a display name and a code, both nullable.
 */
package overlay.language

data class LanguageBean(val name: String?, val code: String?) {
    override fun toString(): String {
        return "LcLanguageBean(name=$name, code=$code)"
    }
}
