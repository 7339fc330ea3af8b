package com.velnoro.app.ui.shell.onboarding

import com.velnoro.p3.domain.core.Source

/**
 * State for source-connect flows.
 */
sealed interface SourceSyncState {
    /**
     * Source sync started for [source].
     */
    data class Started(
        val source: Source,
    ) : SourceSyncState

    /**
     * The user cancelled the sync.
     */
    data object Cancelled : SourceSyncState

    /** Cloud sync failed. */
    data object Failed : SourceSyncState
}
