package com.velnoro.player.ui.shell.compact

import com.velnoro.p3.domain.core.Track2
import com.velnoro.p3.domain.library.LibraryAction
import com.velnoro.p3.domain.library.TrackLibraryAction
import com.velnoro.p3.platform.bandcampdownloads.BandcampDownload

/** What the phone shows an item as. */
internal sealed interface CompactState {
    /** A library track, with the library's actions for it and the devices that can download it. */
    data class Track(
        val track: Track2,
        val libraryActions: List<LibraryAction>,
        val bandcampDownloads: List<BandcampDownload> = emptyList(),
    ) : CompactState {
        /**
         * The track's manage rows: each library action's key is its place in [libraryActions]; the hide
         * actions are the hide options, the first show and remove actions their rows.
         */
        fun manage(): CompactTrackManageUiModel {
            val keyed = libraryActions.mapIndexed { index, action -> "$index" to action }
            fun keyOf(kind: TrackLibraryAction) = keyed.firstOrNull { it.second.action == kind }?.first
            val hides = setOf(TrackLibraryAction.HideInLibrary, TrackLibraryAction.HideAllInLibrary, TrackLibraryAction.HideEverywhere)
            return CompactTrackManageUiModel(
                hideOptions = keyed.filter { it.second.action in hides }.map { (key, action) -> CompactHideOption(key, action.label) },
                showInLibraryId = keyOf(TrackLibraryAction.ShowInLibrary),
                removeFromLibraryId = keyOf(TrackLibraryAction.RemoveFromLibrary),
                bandcampDownloadDevices = bandcampDownloads,
            )
        }
    }
}
