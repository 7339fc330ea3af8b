package com.velnoro.app.ui.shell.contextbar

import androidx.compose.runtime.Composable

/**
 * Shared composable slot content for the compact filter sheets.
 */
object CompactFilterSheetSingletons {
    /** "Add filter" header content. */
    val addFilterContent: @Composable () -> Unit = { addFilterButtonContent() }

    /**
     * Held in a single lambda value so every sheet reuses one instance instead of allocating a new
     * slot lambda per composition.
     */
    @Composable
    private fun addFilterButtonContent() {
        CompactFilterSheetHeader(title = "Add filter", null)
    }
}
