/*
 * Immutable header metadata for a track page list; with no arguments it describes a playlist
 * leading with every other field null.
 */
package com.velnoro.app.ui.shell.compact.explore

import androidx.compose.runtime.Immutable
import com.velnoro.music.ui.designsystem.icons.SourceKind
import com.velnoro.player.ui.shell.compact.CompactListPendingSync
import com.velnoro.app.ui.shell.compact.library.CompactLibraryLeading

/**
 * Marked immutable so Compose may treat equal instances as unchanged.
 */
@Immutable
internal data class CompactTrackPageListInfo(
  val kindLabel: String? = null,
  val platformName: String? = null,
  val leading: CompactLibraryLeading = CompactLibraryLeading.Playlist,
  val sourceKind: SourceKind? = null,
  val openLabel: String? = null,
  val pendingSync: CompactListPendingSync? = null,
)
