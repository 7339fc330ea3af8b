package com.velnoro.p3.ui.screens.mergedialog

import com.velnoro.p3.domain.sync.merge.ConflictResolution
import com.velnoro.p3.domain.sync.merge.PlaylistChange

/**
 * Stateless helper for the merge dialog: counts unresolved conflicts, assigns
 * resolutions and toggles selected keys.
 */
internal class SyncMergeHelper {

  /** Number of unresolved conflict lines in the given changes. */
  fun countUnresolved(changes: List<PlaylistChange>): Int =
    changes.count {
      // A change counts only when it carries a detail, so lines without a detail are never
      // conflicts.
      val playlist = it.detail
      playlist != null && playlist.resolution == null
    }

  /** Assign a conflict resolution type to all lines from the given source playlist. */
  fun assignSourceType(
    changes: List<PlaylistChange>,
    playlistId: String,
    type: ConflictResolution,
  ): List<PlaylistChange> =
    changes.map { pc ->
      val detail = pc.detail
      // Lines from other playlists and lines with no detail are returned unchanged; an unknown id
      // leaves the whole list as it was.
      if (pc.playlistId == playlistId && detail != null) {
        // This overwrites any earlier resolution on the matching lines.
        pc.copy(detail = detail.copy(resolution = type))
      } else pc
    }

  /** Toggle a conflict key in or out of the selection set, returning a new set. */
  fun toggleSelection(
    selectedKeys: Set<String>,
    key: String,
  ): Set<String> =
    if (key in selectedKeys) selectedKeys - key else selectedKeys + key
}
