package com.velnoro.app.ui.screens.sources

import kotlin.collections.emptyList

/** UI state for Bandcamp purchase downloads. */
data class BandcampPurchaseDownloadsUiState(
    /** The download folder, or null when not set. */
    val folder: String?,
    /** The folder as shown to the user; defaults to [folder]. */
    val folderLabel: String? = folder,
    /** Where the folder picker opens; defaults to [folder]. */
    val pickerStart: String? = folder,
    /** The download format options. */
    val formats: List<BandcampDownloadFormatOption>,
    /** The device new purchases auto-download to, or null. */
    val autoDownloadDeviceId: String? = null,
    /** The devices new purchases can be downloaded to. */
    val newPurchaseTargets: List<BandcampDownloadTargetOption> = emptyList(),
    val pendingMove: BandcampFolderMoveUiState? = null,
)
