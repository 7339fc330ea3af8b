package com.velnoro.tangle.ui.shell.compact.sharedplaylist

import androidx.compose.runtime.Composable

/**
 * Composable lambdas used by the compact join sheet.
 */
internal object CompactJoinSheetComposables {
    /**
     * The lambda is created once with the object, so every caller shares the same instance instead
     * of allocating a new one per composition.
     */
    val joinButtonLambda: (@Composable () -> Unit) = { JoinSharedPlaylistContent() }

    @Composable
    private fun JoinSharedPlaylistContent() {
        SharedSheetHeader("Tangle", "Join shared playlist", false)
    }
}
