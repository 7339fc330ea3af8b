package com.velnoro.p3.domain.sync.review

import com.velnoro.p3.domain.sync.SyncSnapshotView
import com.velnoro.p3.domain.sync.merge.PlaylistChange

/** One list's change that a source's sync reports and that waits for the change review. */
typealias ReviewChange = PlaylistChange

/** What the change review decided for one source: the sync that applies it starts with these decisions. */
typealias ReviewPlan = SyncSnapshotView.Decisions

/** A lookup of a list or track in a source's review: its name, or none where the review holds no such change. */
sealed interface ReviewOutcome {
    data class Success(val name: String) : ReviewOutcome
    data object Missing : ReviewOutcome
}

/** How the change review names a list: by its name, else by its id at the source, else by the library's key. */
object ChangeLabels {
    fun label(playlistId: String, tagName: String?, sourceKey: String): String =
        tagName?.takeIf { it.isNotBlank() } ?: playlistId.ifBlank { sourceKey }
}
