/*
 * Display row for one track in a split dialog; it has the same fields as MergeTrackDialogRow
 * except trackId.
 */
package com.velnoro.app.ui.shell.dialogs

import com.velnoro.p3.domain.core.ImageItem
import com.velnoro.music.ui.designsystem.icons.SourceKind

data class SplitTrackDialogRow(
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
