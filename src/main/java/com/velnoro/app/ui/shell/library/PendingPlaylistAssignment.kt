package com.velnoro.app.ui.shell.library

import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.Track

/** Pending assignment of tracks to a playlist. */
data class PendingPlaylistAssignment(
    val playlist: Tag,
    val trackIds: List<Long>,
    val trackTitles: Map<Long, String>,
    val duplicateTrackIds: List<Long>,
    val beforeRow: Track?,
    val afterRow: Track?,
)
