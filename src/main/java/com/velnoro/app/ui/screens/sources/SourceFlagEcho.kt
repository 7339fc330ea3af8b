package com.velnoro.app.ui.screens.sources

/**
 * Stateless wrapper; the result is always the flag it was given.
 */
internal class SourceFlagEcho {
    // Passes the flag through unchanged.
    suspend fun emitFlag(flag: Boolean): Boolean = flag
}
