/*
 * Display row for one track in a merge dialog; most fields are preformatted strings, and artwork
 * may be null.
 */
package com.velnoro.app.ui.shell.dialogs

import com.velnoro.p3.domain.core.ImageItem
import com.velnoro.music.ui.designsystem.icons.SourceKind

data class MergeTrackDialogRow(
    val trackId: Long,
    val title: String,
    val artist: String,
    val album: String,
    val duration: String,
    val bpm: String,
    val rating: Int,
    val releaseDate: String,
    val comments: String,
    val sources: List<SourceKind>,
    val artwork: ImageItem?,
)
