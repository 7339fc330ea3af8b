package com.velnoro.app.ui.shell.syncresolve

import com.velnoro.p3.domain.sync.merge.FolderChange
import com.velnoro.p3.domain.sync.merge.PlaylistChange

/** One entry in the review list: a changed folder or a playlist. */
sealed interface SyncReviewEntry {
    val key: String

    data class FolderEntry(val index: Int, val change: FolderChange) : SyncReviewEntry {
        /**
         * The index keeps keys distinct when two folder changes share type, name and origin; a
         * null name becomes empty.
         */
        override val key: String = "folder:$index:${change.type}:${change.name ?: ""}:${change.originId}"
    }

    data class PlaylistEntry(val change: PlaylistChange) : SyncReviewEntry {
        /**
         * One entry per playlist origin id, so it must be unique across the list.
         */
        override val key: String = "playlist:${change.originId}"
    }
}
