/*
 * Wraps sanitizeTimePart as a stateless (String) -> String; the companion holds one shared
 * INSTANCE for reuse.
 */
package com.velnoro.app.ui.shell.contextbar

private class SanitizeTimePartRef : (String) -> String {
    fun sanitizeTimePart2(value: String) = sanitizeTimePart(value)
    override fun invoke(value: String): String = sanitizeTimePart2(value)

    companion object {
        val INSTANCE = SanitizeTimePartRef()
    }
}
