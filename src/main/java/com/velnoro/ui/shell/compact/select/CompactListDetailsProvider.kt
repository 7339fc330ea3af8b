package com.velnoro.ui.shell.compact.select

import androidx.compose.runtime.Composable

/** Supplies the list details shown in the inspector for a list id. */
interface CompactListDetailsProvider {
    /**
     * Composable so an implementation can read composition state while building the details for an
     * id.
     */
    @Composable
    fun detailsFor(stableKey: String): CompactListDetails
}
