/*
 * Supplies the optional LibraryStore to composition and builds the source keys under which
 * LibraryStore.addCandidate files candidates, so trackForSource finds them again.
 */
package com.velnoro.app.ui.shell.library

import androidx.compose.runtime.staticCompositionLocalOf
import com.velnoro.p3.api.capture.CapturePlatformSearchCandidate
import com.velnoro.p3.domain.core.TrackSource
import com.velnoro.p3.ui.screens.tracks.uimodel.PendingCaptureListItemUiModel

/**
 * Defaults to null, so readers outside a provider must handle a missing store.
 */
val LocalLibraryStore = staticCompositionLocalOf<LibraryStore?> {
    null
}

/**
 * The capture ID prefers extractionId and falls back to pendingCaptureId only when that is null.
 */
fun PendingCaptureListItemUiModel.toTrackHit(candidate: CapturePlatformSearchCandidate): TrackHit =
    TrackHit.CaptureHit(
        captureId = extractionId ?: pendingCaptureId,
        candidate = candidate,
    )

/**
 * Type name and source ID joined by a colon, so equal IDs from different source types stay
 * distinct.
 */
fun sourceKey(source: TrackSource): String =
    "${source.source.type.name}:${source.idAtSource}"

/**
 * Gives null for a null source or a key with no stored candidate.
 */
fun Map<String, TrackHit>.trackForSource(source: TrackSource?): TrackHit? =
    source?.let { this[sourceKey(it)] }
