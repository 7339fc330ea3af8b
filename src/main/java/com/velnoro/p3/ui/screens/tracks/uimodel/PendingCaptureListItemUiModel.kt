package com.velnoro.p3.ui.screens.tracks.uimodel

import androidx.compose.runtime.Immutable
import com.velnoro.p3.api.capture.CapturePlatformSearchCandidate
import com.velnoro.p3.domain.capture.CaptureProgressPhase

/**
 * One row in the Tracks list representing a pending capture.
 */
@Immutable
data class PendingCaptureListItemUiModel(
    val pendingCaptureId: String,
    /** Stable list key. */
    val rowKey: String,
    val stableTrackId: Long,
    val title: String,
    val artist: String,
    val provider: String,
    val providerDisplayName: String,
    val originKindLabel: String,
    val contentType: String,
    val contentTypeDisplayName: String,
    val statusLabel: String,
    val thumbnailUrl: String?,
    val authorHandle: String?,
    val captionSnippet: String?,
    val sourceUrl: String?,
    val rawText: String?,
    val status: String,
    val confidence: Double?,
    val resolvedTrackSyncId: String?,
    val platformCandidates: List<CapturePlatformSearchCandidate>,
    val supportsTrackResolution: Boolean,
    val supportsDismiss: Boolean,
    val supportsShowInLibrary: Boolean,
    val phase: CaptureProgressPhase,
    val extractionId: String?,
    val previewImageKey: String?,
    val parseStatus: String?,
    val readFailureReason: String?,
    val needsAccountLogin: Boolean,
    val showSaveOnSpinner: Boolean,
    val isReading: Boolean,
    val searchedPlatforms: List<String>,
    val slideLabel: String?,
    val isEmptySlide: Boolean,
    val createdAtMs: Long,
    val postedOnLabel: String?,
    val isGroupParent: Boolean,
    val childCount: Int,
    val isGroupChild: Boolean,
    val groupPostId: String?,
)
