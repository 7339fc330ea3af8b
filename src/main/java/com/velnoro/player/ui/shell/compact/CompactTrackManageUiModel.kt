/*
 * Holds the manage actions offered for a compact track, each defaulting to off, null or empty.
 */
package com.velnoro.player.ui.shell.compact

import androidx.compose.runtime.Immutable
import com.velnoro.p3.platform.bandcampdownloads.BandcampDownload

@Immutable
internal data class CompactTrackManageUiModel(
    val showInCaptured: Boolean = false,
    val canCopyLink: Boolean = false,
    val hideOptions: List<CompactHideOption> = emptyList(),
    val showInLibraryId: String? = null,
    val removeFromLibraryId: String? = null,
    val bandcampDownloadDevices: List<BandcampDownload> = emptyList(),
) {
    /**
     * True only when no field differs from its default; one non-null id or non-empty list makes it
     * false.
     */
    val isDefault: Boolean
        get() = !showInCaptured && !canCopyLink && hideOptions.isEmpty() &&
            showInLibraryId == null && removeFromLibraryId == null &&
            bandcampDownloadDevices.isEmpty()
}
