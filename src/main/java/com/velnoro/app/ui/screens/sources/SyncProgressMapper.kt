/*
 * Turns a sync state into the import status shown for a source: progress becomes Importing, paused
 * or failed becomes Incomplete, and every other state counts as Imported.
 */
package com.velnoro.app.ui.screens.sources

import com.velnoro.p3.platform.sync.SyncState

/**
 * Importing shows the current item, or the message when there is none; a missing pause or failure
 * message becomes an empty string.
 */
fun fromSyncEvent(event: SyncState): ImportStatus =
    when (event) {
        // ---- In-progress → Importing ----
        is SyncState.ProgressState ->
            ImportStatus.Importing(event.currentItem ?: event.message, event.processed, event.total)

        // ---- Paused ----
        is SyncState.PausedState ->
            ImportStatus.Incomplete(
                message = event.message ?: ""
            )

        // ---- Failed ----
        is SyncState.FailedState ->
            ImportStatus.Incomplete(
                message = event.message ?: ""
            )

        // ---- Every other state → Imported ----
        is SyncState.CompletedState,
        is SyncState.IdleState,
        is SyncState.QueuedState,
        is SyncState.CancelledState -> ImportStatus.Imported
    }
