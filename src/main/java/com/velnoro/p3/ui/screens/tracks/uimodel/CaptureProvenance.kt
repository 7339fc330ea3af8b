package com.velnoro.p3.ui.screens.tracks.uimodel

/**
 * Optional post and track items of a capture.
 */
internal data class CaptureProvenance(
    val primary: PendingCaptureListItemUiModel?,
    val secondary: PendingCaptureListItemUiModel?
)
