package com.velnoro.player.ui.shell.compact

import androidx.compose.runtime.Immutable
import com.velnoro.music.ui.designsystem.icons.SourceKind
import com.velnoro.playback.ui.screens.tracks.table.SourcePlayback

/**
 * Platform item in the track details.
 */
@Immutable
data class CompactTrackDetailsPlatformItem(
    val id: String,
    val label: String,
    val source: SourceKind,
    /** True when the item can be saved. */
    val canSave: Boolean,
    /** When false the row is display-only. */
    val canPlay: Boolean,
    val playback: SourcePlayback,
    val canOpen: Boolean,
)
