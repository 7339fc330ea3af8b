/*
 * Groups the flags, label and lists that decide which items a library row context menu shows; each
 * flag defaults to false, the label to null, and each list to empty.
 */
package com.velnoro.app.ui.shell.library

import com.velnoro.p3.domain.library.LibraryAction
import com.velnoro.p3.platform.bandcampdownloads.BandcampDownload

data class LibraryRowContextMenuOptions(
    val showMergeTracks: Boolean = false,
    val showUnmergeTrack: Boolean = false,
    /** Label for the “remove from current list” item; null when not applicable. */
    val removeFromCurrentLabel: String? = null,
    val captureOnly: Boolean = false,
    val showCopySharedLink: Boolean = false,
    val showShowInLibrary: Boolean = false,
    val showCapturePostActions: Boolean = false,
    val libraryVisibilityActions: List<LibraryAction> = emptyList(),
    val bandcampDownloadDevices: List<BandcampDownload> = emptyList(),
)
