package com.velnoro.p3.ui.screens.tracks.uimodel

import com.velnoro.p3.api.capture.CapturePlatformSearchCandidate

/**
 * Display-ready state for one capture row, where each nullable text is left out of the row when
 * null.
 */
internal data class CaptureListRowPresentation(
    val kind: CaptureListRowKind,
    val originLabel: String?,
    val bodyText: String?,
    val trackCountLabel: String?,
    val parsing: Boolean,
    val showsTrackLine: Boolean,
    val trackState: CaptureTrackState,
    val trackArtworkUrl: String?,
    val thumbnailFallback: CaptureThumbnailFallback,
    val matchedPlatforms: List<CapturePlatformSearchCandidate>,
    val statusLine: String?
)
