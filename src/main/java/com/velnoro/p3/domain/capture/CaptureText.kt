package com.velnoro.p3.domain.capture

import com.velnoro.p3.api.capture.CapturePlatformSearchCandidate
import kotlin.math.roundToInt

/** What a capture's row shows of it. */
object CaptureMetadataFormatter {
    /** What was read from it, else what was shared. */
    fun formatTitle(capture: PendingCapture): String = capture.title.ifBlank { capture.rawText?.trim().orEmpty() }

    fun formatArtist(capture: PendingCapture): String = capture.artist

    fun formatContentType(capture: PendingCapture): String = CaptureStrings.label(capture.provider ?: "unknown")

    /** Where the capture stands, in words; "No matches" when its search found nothing. */
    fun formatStatus(capture: PendingCapture): String = when (val status = capture.status) {
        is CaptureStatus.Resolved -> "Saved"
        is CaptureStatus.Failed -> "Couldn't search"
        CaptureStatus.Cancelled -> "Cancelled"
        CaptureStatus.Pending -> when (capture.phase) {
            CaptureProgressPhase.IDLE -> "Reading"
            CaptureProgressPhase.PARSED, CaptureProgressPhase.SEARCHING -> "Searching"
            CaptureProgressPhase.SELECTABLE -> if (capture.candidates.isEmpty()) "No matches" else "Found"
        }
    }

    fun cleanText(text: String?): String? = text?.trim()?.takeIf { it.isNotEmpty() }

    /** The best candidate's confidence as a share, such as "87%"; "" when there is none. */
    fun formatLabel(confidence: Double?): String = confidence?.let { "${(it * 100).roundToInt()}%" }.orEmpty()

    /** Whether one of [fields] holds [query], case aside. */
    fun matches(query: String, vararg fields: String?): Boolean =
        query.isBlank() || fields.any { it?.contains(query.trim(), ignoreCase = true) == true }
}

/** Who shared a capture, as its row names them. */
object CaptureDescriptorBuilder {
    /** The author's handle ("@name"), else what the capture is. */
    fun originLabel(artist: String, handle: String?, rawText: String?): String =
        handle?.let { "@${it.removePrefix("@")}" } ?: if (rawText?.trim()?.startsWith("http", ignoreCase = true) == true) "Link" else "Shared text"

    /** The author's handle of a post; null for a text or link shared on its own. */
    fun build(title: String, handle: String?, rawText: String?, caption: String?): String? = handle?.let { "@${it.removePrefix("@")}" }
}

/** The candidates a capture's row shows. */
object CaptureLabelFallback {
    /** The candidates that answer the capture well enough to offer. */
    fun matchedCandidates(candidates: List<CapturePlatformSearchCandidate>): List<CapturePlatformSearchCandidate> =
        candidates.filter { it.score >= MIN_SCORE }

    /** The cover of the best candidate that has one. */
    fun labelFor(candidates: List<CapturePlatformSearchCandidate>): String? =
        matchedCandidates(candidates).sortedByDescending { it.score }.firstNotNullOfOrNull { it.artworkUrl }

    private const val MIN_SCORE = 0.5
}

/** A capture that is an audio file's name ("Artist - Title.mp3"). */
data class CaptureFileName(val label: String?) {
    companion object {
        private val AUDIO = Regex("\\.(mp3|wav|flac|m4a|aac|aiff?|ogg|opus)$", RegexOption.IGNORE_CASE)

        /** The file's name without its extension; a null label for a text that is no file name. */
        fun describe(text: String?): CaptureFileName =
            CaptureFileName(text?.trim()?.takeIf { AUDIO.containsMatchIn(it) }?.replace(AUDIO, ""))
    }
}
