package com.velnoro.p3.domain.sync.merge

/**
 * A folder that a sync found added, removed, renamed or moved at the source, as the sync review's
 * folder rows read it ([name] its name, [originId] its id at the source). No sync of this program
 * reports one yet: the review's folder rows (SyncReviewRowsKt, SyncReviewPlaylistRowKt) stay out of the build.
 */
data class FolderChange(val type: FolderChangeType, val name: String?, val originId: String)

enum class FolderChangeType { Added, Removed, Renamed, Moved }
