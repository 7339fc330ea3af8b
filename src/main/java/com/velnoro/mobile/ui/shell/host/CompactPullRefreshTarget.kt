package com.velnoro.mobile.ui.shell.host

import com.velnoro.music.ui.designsystem.icons.SourceKind
import com.velnoro.p3.ui.shell.compact.refresh.PullRefreshScopeKind
import kotlin.time.Instant

/** Resolved context for the pull-to-refresh header. */
data class CompactPullRefreshTarget(
    val scope: PullRefreshScopeKind,
    val itemId: String,
    val name: String,
    val filtered: Boolean,
    val syncRunning: Boolean,
    val canSyncHere: Boolean,
    val platformName: String?,
    val platformKind: SourceKind?,
    val lastSyncedAt: Instant?,
    val librarySources: List<CompactPullRefreshLibrarySource>,
    /** True when the Library's sources are disconnected. */
    val sourcesDisconnected: Boolean = false,
)
