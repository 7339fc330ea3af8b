package com.velnoro.app.ui.screens.sources

import com.velnoro.tangle.platform.AuthState
import com.velnoro.p3.platform.sync.SyncState

/**
 * Path and syncState are nullable, so callers must handle their absence.
 */
internal interface SourceDetails {
    val platform: AuthState
    val path: String?
    val syncState: SyncState?
    val isOffline: Boolean
}
