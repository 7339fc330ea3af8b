/*
 * Import state: finished, running with a done count and optional total, or incomplete with a
 * message.
 */
package com.velnoro.app.ui.screens.sources

sealed interface ImportStatus {
    data object Imported : ImportStatus
    data class Importing(
        val message: String,
        val done: Int,
        val total: Int?,
    ) : ImportStatus
    data class Incomplete(val message: String) : ImportStatus
}
