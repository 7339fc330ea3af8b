/*
 * Bundles every callback a library row's context menu can fire into one value, so the menu
 * receives its handlers together; all but two take no arguments, and those two receive the chosen
 * library action or Bandcamp download.
 */
package com.velnoro.app.ui.shell.library

import com.velnoro.p3.domain.library.LibraryAction
import com.velnoro.p3.platform.bandcampdownloads.BandcampDownload

internal data class LibraryRowContextMenuActions(
    val onDismiss: () -> Unit,
    val onCopyArtistAndTrackName: () -> Unit,
    val onCopySharedLink: () -> Unit,
    val onAddToTag: () -> Unit,
    val onAddToPlaylist: () -> Unit,
    val onMergeTracks: () -> Unit,
    val onUnmergeTrack: () -> Unit,
    val onRemoveFromCurrent: () -> Unit,
    val onShowInLibrary: () -> Unit,
    val onTryAgainCapture: () -> Unit,
    val onDeleteCapture: () -> Unit,
    val onLibraryVisibilityAction: (LibraryAction) -> Unit,
    val onBandcampDownload: (BandcampDownload) -> Unit,
)
