/*
 * Wraps normalizeDateDigits as a stateless (String) -> String; the companion holds one shared
 * INSTANCE for reuse.
 */
package com.velnoro.app.ui.shell.contextbar

private class NormalizeDateDigitsRefC : (String) -> String {
    fun normalizeDateDigits3(value: String) = normalizeDateDigits(value)
    override fun invoke(value: String): String = normalizeDateDigits3(value)

    companion object {
        val INSTANCE = NormalizeDateDigitsRefC()
    }
}
