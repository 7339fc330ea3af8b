/*
 * Wraps normalizeDateDigits as a stateless (String) -> String; the companion holds one shared
 * INSTANCE for reuse.
 */
package com.velnoro.app.ui.shell.contextbar

private class NormalizeDateDigitsRefB : (String) -> String {
    fun normalizeDateDigits2(value: String) = normalizeDateDigits(value)
    override fun invoke(value: String): String = normalizeDateDigits2(value)

    companion object {
        val INSTANCE = NormalizeDateDigitsRefB()
    }
}
