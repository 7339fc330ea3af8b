package com.velnoro.app.ui.screens.sources

import com.velnoro.p3.domain.core.Tag
import com.velnoro.tangle.platform.AuthState
import com.velnoro.p3.platform.sync.SyncState

/**
 * Path and syncState are nullable, so callers must handle their absence.
 */
interface SourceDetails {
    val authState: AuthState
    val username: String?
    val platform: AuthState get() = authState
    val path: String? get() = username
    val syncState: SyncState?
    val isOffline: Boolean
}

/** The state of a music service's page that also lists the service's lists. */
interface SourceItem2 : SourceDetails {
    val tags: List<Tag>
    val isLoadingTags: Boolean
}
