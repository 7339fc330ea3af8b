package com.velnoro.p3.domain.capture

import com.velnoro.p3.api.capture.CapturePlatformSearchCandidate

/** How far the program has come with a capture. */
enum class CaptureProgressPhase {
    /** Recorded, not read yet. */
    IDLE,

    /** Its text was read into a title and an artist. */
    PARSED,

    /** The services are being searched for it. */
    SEARCHING,

    /** The search is done: its candidates can be chosen from. */
    SELECTABLE,
}

/** Where a capture stands. */
sealed interface CaptureStatus {
    val name: String

    data object Pending : CaptureStatus {
        override val name = "pending"
    }

    /** Saved to the library as the track [trackId]. */
    data class Resolved(val trackId: Long) : CaptureStatus {
        override val name = "resolved"
    }

    data object Cancelled : CaptureStatus {
        override val name = "cancelled"
    }

    data class Failed(val reason: String?) : CaptureStatus {
        override val name = "failed"
    }
}

/**
 * Something the user shared with the program to find as a track: a text or a link ([rawText],
 * [sourceUrl]), what was read from it ([title], [artist]) and the tracks the services' search
 * found for it ([candidates]). The post fields (handle, caption, preview, group, slides) are those
 * of a post shared from a social app; a text or link capture has none.
 */
data class PendingCapture(
    val pendingCaptureId: String,
    /** Where it was shared from ("instagram", "x", ...); null when unknown. */
    val provider: String? = null,
    val rawText: String? = null,
    val sourceUrl: String? = null,
    val title: String = "",
    val artist: String = "",
    val handle: String? = null,
    val caption: String? = null,
    val status: CaptureStatus = CaptureStatus.Pending,
    val phase: CaptureProgressPhase = CaptureProgressPhase.IDLE,
    val candidates: List<CapturePlatformSearchCandidate> = emptyList(),
    /** The services searched for it (SourceType names). */
    val searchedPlatforms: List<String> = emptyList(),
    /** How sure the program is of the best candidate, 0 to 1. */
    val confidence: Double? = null,
    val previewImageKey: String? = null,
    val previewImage: String? = null,
    val groupPostId: String? = null,
    val childCount: Int = 0,
    val isGroupChild: Boolean = false,
    val isEmptySlide: Boolean = false,
    val needsAccountLogin: Boolean = false,
    val isRetry: Boolean = false,
    val createdAtMs: Long = System.currentTimeMillis(),
) {
    val statusName: String get() = status.name

    /** The library track it was saved as, as text; null until then. */
    val syncId: String? get() = (status as? CaptureStatus.Resolved)?.trackId?.toString()

    /** Its candidates can be chosen from. */
    val isReady: Boolean get() = phase == CaptureProgressPhase.SELECTABLE && status == CaptureStatus.Pending

    /** Nothing more happens to it: saved, cancelled or failed. */
    val isSettled: Boolean get() = status != CaptureStatus.Pending
}
