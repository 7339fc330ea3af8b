package com.velnoro.mobile.ui.shell.host

import com.velnoro.p3.domain.core.Source
import com.velnoro.music.ui.designsystem.icons.SourceKind
import kotlin.time.Instant

/** One Library source row for pull-to-refresh. */
data class CompactPullRefreshLibrarySource(
    val source: Source,
    val name: String,
    val kind: SourceKind,
    val playlistCount: Int?,
    val lastSyncedAt: Instant?,
    val syncsHere: Boolean,
)
