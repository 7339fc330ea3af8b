package com.velnoro.ui.shell.inspector

import com.velnoro.music.ui.designsystem.icons.SourceKind
import com.velnoro.playback.ui.screens.tracks.table.SourcePlayback
import com.velnoro.app.ui.shell.library.SourceTypeMapper

/**
 * Row for one platform where the track is available. canPlay defaults from the source via
 * SourceTypeMapper.isNotDiscogs, so Discogs entries are not playable unless overridden.
 */
data class InspectorTrackAvailabilityItem(
    val label: String,
    val source: SourceKind,
    val onOpen: () -> Unit = {},
    val onPlay: () -> Unit = {},
    val onSave: (() -> Unit)? = null,
    val canPlay: Boolean = SourceTypeMapper.isNotDiscogs(source),
    val playback: SourcePlayback = SourcePlayback.Idle,
    val canOpen: Boolean = true,
)

/** An "Also available on" entry under the name and parameters the library's unsaved track builds it by ([kind] is its source). */
fun InspectorAvailabilityEntry(
    label: String,
    kind: SourceKind,
    canOpen: Boolean,
    onPlay: () -> Unit,
    onOpen: () -> Unit,
    onSave: (() -> Unit)?,
    playback: SourcePlayback,
) = InspectorTrackAvailabilityItem(label, kind, onOpen, onPlay, onSave, playback = playback, canOpen = canOpen)

/** A source row of the compact search's sheet: the item built in the order that sheet passes its fields. */
fun InspectorSourceRowModel(
    label: String,
    kind: SourceKind,
    onSave: (() -> Unit)?,
    onPlay: () -> Unit,
    onOpen: () -> Unit,
    canPlay: Boolean,
    playback: SourcePlayback,
) = InspectorTrackAvailabilityItem(label, kind, onOpen, onPlay, onSave, canPlay, playback)
