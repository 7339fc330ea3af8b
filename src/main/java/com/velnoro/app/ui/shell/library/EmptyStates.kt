package com.velnoro.app.ui.shell.library

// Pure copy/decision helpers for the library panes: the visible empty-state
// strings and the rules that pick them.

/** True for a capture-bucket selector value (the "all captured tracks" bucket or any provider bucket). */
fun isCaptureFilter(filterValue: String): Boolean =
    filterValue == "capture:all" || filterValue.startsWith("capture:provider:")

/**
 * Empty message for the track list. Precedence is: no captures yet > hidden
 * bucket empty > syncing > plain "no tracks".
 */
fun emptyLibraryMessage(
    title: String,
    isCaptured: Boolean,
    isHidden: Boolean,
    isSyncing: Boolean,
): String =
    when {
        // Captured wins even when hidden or syncing is also set, so the share prompt is never
        // masked.
        isCaptured -> "Nothing captured yet. Share an Instagram or X link to get started."
        isHidden -> "No hidden tracks"
        isSyncing -> "Syncing your music"
        else -> "$title has no tracks"
    }

/**
 * Optional second line under an empty-state message, or null when the message
 * stands alone. Captured shows none; hidden explains the bucket; a syncing
 * library says tracks will land there.
 */
fun emptyLibraryHint(
    isHidden: Boolean,
    isCaptured: Boolean,
    isSyncing: Boolean,
): String? =
    when {
        // Order must match emptyLibraryMessage so the hint always pairs with the message shown
        // above it.
        isCaptured -> null
        isHidden -> "Tracks you hide will appear here."
        isSyncing -> "Tracks from your sync will land here."
        else -> null
    }

/** "No results" while a search is active, otherwise [default]. */
fun orNoResults(
    isSearching: Boolean,
    default: String,
): String = if (isSearching) "No results" else default
