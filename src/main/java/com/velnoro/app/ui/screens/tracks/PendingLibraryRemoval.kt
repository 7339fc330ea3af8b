package com.velnoro.app.ui.screens.tracks

/**
 * A track that is pending removal from the library.
 */
data class PendingLibraryRemoval(val trackId: Long, val trackTitle: String)
