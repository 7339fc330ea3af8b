/*
 * Maps a track's file source to the action its inspector entry performs when clicked.
 * artworkStateFor chooses to reveal a path for iTunes files, to select a library item for other
 * file sources, and to do nothing otherwise. buildInspectorItem wraps that choice into an
 * InspectorSourceCollectionItem, whose click passes it to handleArtworkState.
 */
package com.velnoro.app.ui.shell.library

import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.TrackSource
import com.velnoro.p3.domain.core.playbackUrl
import com.velnoro.music.ui.designsystem.icons.SourceKind
import com.velnoro.p3.ui.screens.tracks.sidebar.SidebarBuilder.fileSourceId
import com.velnoro.ui.shell.inspector.InspectorSourceCollectionItem

fun artworkStateFor(source: TrackSource): LibraryItemSelection {
    // Sources that are not files get None.
    val trackSource = source.source as? Source.File ?: return LibraryItemSelection.None
    return when (trackSource) {
        is Source.File.ITunesFile -> {
            val path = playbackUrl(source)
            // An iTunes file with no playback URL gets None, so clicking it does nothing.
            if (path == null) LibraryItemSelection.None else LibraryItemSelection.RevealFile(path)
        }

        else -> LibraryItemSelection.SelectLibraryItem(itemId = fileSourceId(trackSource.id))
    }
}

fun buildInspectorItem(
    source: TrackSource,
    onSelectedIdsChange: (String) -> Unit,
    onRevealFile: (String) -> Unit,
): InspectorSourceCollectionItem? {
    val trackSource = source.source as? Source.File ?: return null
    // Rekordbox files get no inspector entry, although artworkStateFor would map them to a
    // selection.
    if (trackSource is Source.File.RekordboxFile) return null
    // The selection is fixed when the item is built, and the click uses that value.
    val artworkSelection = artworkStateFor(source)
    return InspectorSourceCollectionItem(
        id = fileSourceId(trackSource.id),
        label = trackSource.name,
        source = if
 (trackSource is Source.File.ITunesFile) SourceKind.ITunes else SourceKind.Files,
        onClick = {
            handleArtworkState(
                state = artworkSelection,
                onRevealFile = onRevealFile,
                onSelectedIdsChange = onSelectedIdsChange,
            )
        },
    )
}

private fun handleArtworkState(
    state: LibraryItemSelection,
    onRevealFile: (String) -> Unit,
    onSelectedIdsChange: (String) -> Unit,
) {
    when (state) {
        is LibraryItemSelection.RevealFile -> {
            onRevealFile(state.path)
        }

        is LibraryItemSelection.SelectLibraryItem -> {
            onSelectedIdsChange(state.itemId)
        }

        LibraryItemSelection.None -> {
            // no-op
        }
    }
}
