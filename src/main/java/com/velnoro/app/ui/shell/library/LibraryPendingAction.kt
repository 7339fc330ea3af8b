/*
 * A closed set of pending library actions: two plain markers, and three variants that carry the
 * playlist or tag they concern along with counts, tracks or track ids.
 */
package com.velnoro.app.ui.shell.library

import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.Track

sealed class LibraryPendingAction {
    data object None : LibraryPendingAction()
    data object ReadOnlyList : LibraryPendingAction()

    data class SelectionNotFullyLoaded(
        val loadedCount: Int,
        val selectedCount: Int,
        val playlist: Tag,
    ) : LibraryPendingAction()

    /**
     * Holds whole Track rows, while RemoveFromTag below holds only track ids.
     */
    data class RemoveFromActivePlaylist(
        val rows: List<Track>,
        val playlist: Tag,
    ) : LibraryPendingAction()

    data class RemoveFromTag(
        val tag: Tag,
        val trackIds: List<Long>,
    ) : LibraryPendingAction()
}
