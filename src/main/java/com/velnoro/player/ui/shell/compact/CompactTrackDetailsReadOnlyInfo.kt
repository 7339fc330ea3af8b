package com.velnoro.player.ui.shell.compact

import androidx.compose.runtime.Immutable

/** Read-only notice naming the track's source. */
@Immutable
data class CompactTrackDetailsReadOnlyInfo(
    val sourceName: String,
)
