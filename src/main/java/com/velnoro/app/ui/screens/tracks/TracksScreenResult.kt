/*
 * Sealed result type with an Error case whose message stays private to it.
 */
package com.velnoro.app.ui.screens.tracks

sealed interface TracksScreenResult {
    data class Error(
        private val message: String,
    ) : TracksScreenResult
}
