/*
 * Wraps normalizeDateDigits as a stateless (String) -> String; the companion holds one shared
 * INSTANCE for reuse.
 */
package com.velnoro.app.ui.shell.contextbar

private class NormalizeDateDigitsRefD : (String) -> String {
    fun normalizeDateDigits4(value: String) = normalizeDateDigits(value)
    override fun invoke(value: String): String = normalizeDateDigits4(value)

    companion object {
        val INSTANCE = NormalizeDateDigitsRefD()
    }
}
