/*
 * Holds one track's display values as ready-formatted strings, plus a composable artwork slot and
 * the list of source kinds it came from.
 */
package com.velnoro.app.ui.shell.syncresolve

import androidx.compose.runtime.Composable
import com.velnoro.music.ui.designsystem.icons.SourceKind

data class ResolveDuplicatesComparisonTableInstance(
    val title: String,
    val artist: String,
    val duration: String,
    val album: String,
    val releaseDate: String,
    val bpm: String,
    val key: String,
    val artwork: @Composable () -> Unit,
    val sources: List<SourceKind>,
)
