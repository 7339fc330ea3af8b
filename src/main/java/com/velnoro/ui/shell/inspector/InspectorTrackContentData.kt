package com.velnoro.ui.shell.inspector

import androidx.compose.ui.unit.IntOffset
import com.velnoro.p3.domain.core.ImageItem
import com.velnoro.music.ui.designsystem.icons.SourceKind

/**
 * Data obsahu trackové karty v záložce Inspector.
 *
 * [onCollectionItemClick] = tap na kartu playlistu/tagu.
 * [onAddPlaylistPositioned]/[onAddTagPositioned] dostávají pozici menu tlačítka.
 */
data class InspectorTrackContentData(
    val artwork: ImageItem?,
    val title: String,
    val artist: String,
    val albumYear: String,
    val stats: List<InspectorStat>,
    val metadata: List<InspectorMetaRow>,
    // Playback ovládání trackové karty.
    val canPlay: Boolean,
    val isPlaybackOpen: Boolean,
    val isPlaying: Boolean,
    val isLocallyVerifiedPlaying: Boolean,
    val bpm: Int?,
    val onPlaybackClick: () -> Unit,
    val playlists: List<InspectorSourceCollectionItem>,
    val tags: List<InspectorSourceCollectionItem>,
    val locations: List<InspectorSourceCollectionItem>,
    val sources: List<InspectorTrackSourceItem>,
    val availablePlatforms: List<InspectorTrackAvailabilityItem>,
    val isLookingForPlatforms: Boolean,
    val noAvailablePlatformsMessage: String?,
    val highlightSource: SourceKind?,
    val showSplitAction: Boolean,
    val duplicateCount: Int,
    val onCollectionItemClick: (String) -> Unit,
    val onAddPlaylist: () -> Unit,
    val onAddPlaylistPositioned: ((IntOffset) -> Unit)?,
    val onAddTag: () -> Unit,
    val onAddTagPositioned: ((IntOffset) -> Unit)?,
    val onSplit: () -> Unit,
    val onDuplicates: () -> Unit,
    val onCopy: () -> Unit,
    val artistLinks: List<InspectorSearchLink>,
    val albumLinks: List<InspectorSearchLink>,
)
