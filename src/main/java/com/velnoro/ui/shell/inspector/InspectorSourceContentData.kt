/*
 * Bundles what an inspector view needs to describe one music source: display labels, flags that
 * show or enable actions, the playlist, tag and location lists, and the callbacks those actions
 * invoke, as one immutable value.
 */
package com.velnoro.ui.shell.inspector

import androidx.compose.ui.unit.IntOffset
import com.velnoro.music.ui.designsystem.icons.SourceKind

/**
 * Only source, name, trackCountLabel and the three lists have no defaults. Every plain callback
 * defaults to a no-op, the two positioned add callbacks and onJoinSharedPlaylist default to null,
 * and expandedCollections starts empty.
 */
data class InspectorSourceContentData(
    val source: SourceKind,
    val name: String,
    val durationLabel: String = "—",
    val trackCountLabel: String?,
    val showSyncAction: Boolean = true,
    val liveSync: Boolean = false,
    val showSourceSettingsAction: Boolean = true,
    val isSyncing: Boolean = false,
    val canCreatePlaylist: Boolean = true,
    val canCreateTag: Boolean = true,
    val playlists: List<InspectorSourceCollectionItem>,
    val tags: List<InspectorSourceCollectionItem>,
    val locations: List<InspectorSourceCollectionItem>,
    val authErrorSecondaryText: String? = null,
    val expandedCollections: Set<InspectorSourceCollectionKind> = emptySet(),
    val onCollectionItemClick: (String) -> Unit = {},
    val onShowMore: (InspectorSourceCollectionKind) -> Unit = {},
    val onAddPlaylist: () -> Unit = {},
    val onAddPlaylistPositioned: ((IntOffset) -> Unit)? = null,
    val onAddTag: () -> Unit = {},
    val onAddTagPositioned: ((IntOffset) -> Unit)? = null,
    val onAddLocation: () -> Unit = {},
    val onReconnect: () -> Unit = {},
    val onSourceSettings: () -> Unit = {},
    val duplicateCount: Int = 0,
    val onDuplicates: () -> Unit = {},
    val onOpenSource: () -> Unit = {},
    val canOpenSource: Boolean = true,
    val onSync: () -> Unit = {},
    val onJoinSharedPlaylist: (() -> Unit)? = null,
)
