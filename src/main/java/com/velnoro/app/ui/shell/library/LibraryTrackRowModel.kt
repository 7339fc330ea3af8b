/*
 * Describes one row of a library track list as ready-to-show values. Fields like bpm, key,
 * duration and addedOn are already strings. It also holds the row's playlists and tags, its
 * sources, its artwork and play state, and its place in a parent/child tree. There is an optional
 * playlist drag item, a set of pending-capture fields, and a hidden-row dimming state with a
 * tooltip.
 */
package com.velnoro.app.ui.shell.library

import androidx.compose.runtime.Immutable
import com.velnoro.p3.domain.core.ImageItem
import com.velnoro.p3.domain.core.TrackColor
import com.velnoro.p3.domain.core.TrackSource
import com.velnoro.music.ui.designsystem.icons.SourceKind
import com.velnoro.playlist.ui.dnd.DragState
import com.velnoro.p3.ui.screens.tracks.uimodel.CaptureProvenanceBadge

@Immutable
data class LibraryTrackRowModel(
    val trackId: Long,
    val rowKey: String = trackId.toString(),
    val orderRank: Int? = null,
    val title: String,
    val artist: String,
    val album: String,
    val playlists: List<LibraryCollectionItem>,
    val tags: List<LibraryCollectionItem>,
    val color: TrackColor?,
    val bpm: String,
    val animationBpm: Int? = null,
    val sources: List<SourceKind>,
    val rating: Int,
    val key: String,
    val duration: String,
    val addedOn: String,
    val artwork: ImageItem?,
    val canPlay: Boolean = false,
    val unavailable: Boolean = false,
    val playbackSources: List<TrackSource> = emptyList(),
    val isChild: Boolean = false,
    val hasChildren: Boolean = false,
    val isExpanded: Boolean = false,
    val playlistDragItem: DragState.PlaylistItem? = null,
    val pendingCaptureId: String? = null,
    val captureProvider: String? = null,
    val captureContentType: String? = null,
    val captureThumbnailUrl: String? = null,
    val captureAuthorHandle: String? = null,
    val captureSourceUrl: String? = null,
    val captureCaptionSnippet: String? = null,
    val captureCreatedAtMs: Long? = null,
    val captureStatus: String? = null,
    val captureStatusLabel: String? = null,
    val captureResolvedTrackSyncId: String? = null,
    val captureSupportsDismiss: Boolean = false,
    val captureSupportsShowInLibrary: Boolean = false,
    val captureSupportsFindMatch: Boolean = false,
    val captureCandidateCount: Int = 0,
    val captureProvenance: List<CaptureProvenanceBadge> = emptyList(),
    val hiddenDimmed: Boolean = false,
    val hiddenTooltip: String? = null,
)
