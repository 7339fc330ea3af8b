package com.velnoro.p3.ui.screens.tracks.uimodel

import com.velnoro.p3.api.capture.CapturePlatformSearchCandidate
import com.velnoro.p3.domain.capture.CaptureFileName
import com.velnoro.p3.domain.capture.CaptureLabelFallback
import com.velnoro.p3.domain.capture.CaptureProgressPhase
import com.velnoro.p3.domain.capture.CaptureStrings
import com.velnoro.p3.domain.core.PlatformOrder
import com.velnoro.p3.domain.core.SourceType

/** A capture's row: its kind, texts, track state and matches, and the capture feed's tally. */
internal object CaptureRowMapper {
    /**
     * True when a capture is neither a group parent nor waiting on an account login, and either failed
     * to read or found no matches.
     */
    fun hasNoMatches(item: PendingCaptureListItemUiModel): Boolean =
        !item.isGroupParent && !item.needsAccountLogin &&
            (item.readFailureReason != null || item.statusLabel == "No matches" ||
                buildRow(item).trackState == CaptureTrackState.NoMatches)

    fun buildRow(item: PendingCaptureListItemUiModel): CaptureListRowPresentation {
        val sharedText = sharedTextOf(item)
        val kind = when {
            item.isGroupParent -> CaptureListRowKind.Post
            item.isGroupChild -> CaptureListRowKind.PostChild
            sharedText != null -> CaptureListRowKind.SharedText
            else -> CaptureListRowKind.PostWithTrack
        }

        // A spinner before the parsed phase means parsing; the same spinner at or after it means
        // searching. Group parents never parse themselves.
        val isParsing = item.showSaveOnSpinner &&
            item.phase < CaptureProgressPhase.PARSED && !item.isGroupParent

        val matched = CaptureLabelFallback.matchedCandidates(item.platformCandidates)
        val trackState = when {
            // A read failure wins; then an empty slide, a parse in progress, a search in progress,
            // and finally a resolved capture that is matched or has no matches.
            item.readFailureReason != null -> CaptureTrackState.ReadFailed
            item.isEmptySlide -> CaptureTrackState.NoTrack
            isParsing -> CaptureTrackState.Parsing
            // Searching takes priority over a stored selectable phase.
            item.showSaveOnSpinner -> CaptureTrackState.Searching
            // Uses the same filtered candidates that feed platformMatches, so a Matched row always has
            // at least one platform match.
            item.phase >= CaptureProgressPhase.SELECTABLE && matched.isNotEmpty() -> CaptureTrackState.Matched
            // Selectable with searched platforms but no matched candidates: the search found nothing.
            item.phase >= CaptureProgressPhase.SELECTABLE && item.searchedPlatforms.isNotEmpty() -> CaptureTrackState.NoMatches
            else -> CaptureTrackState.Idle
        }

        // Independent of trackState: a row can have a track while still searching or idle, but never
        // after a read failure or on an empty slide.
        val hasTrack = !item.isEmptySlide &&
            item.readFailureReason == null &&
            item.phase >= CaptureProgressPhase.PARSED

        val handle = item.authorHandle.normalizeText()
        // A PostWithTrack whose search found no matches shows that in its status line instead of the
        // quiet no-match line.
        val hasNoMatchStrip = kind == CaptureListRowKind.PostWithTrack && trackState == CaptureTrackState.NoMatches
        // Exhaustive over the row kinds, so adding a kind forces a decision here.
        val showQuietNoMatch = when (kind) {
            CaptureListRowKind.Post      -> false
            CaptureListRowKind.PostChild -> true
            CaptureListRowKind.SharedText -> hasTrack
            CaptureListRowKind.PostWithTrack -> hasTrack && !hasNoMatchStrip
        }

        // SharedText rows have no author; the shared text is the title.
        val author = if (kind == CaptureListRowKind.SharedText) {
            null
        } else {
            // Falls back to the origin label when the handle normalizes to null; the status line then
            // omits the origin to avoid showing it twice.
            handle ?: item.originKindLabel
        }

        val title = when (kind) {
            CaptureListRowKind.SharedText -> sharedText
            else -> displayTitleOf(item)
        }

        // Post rows show their child count as "N tracks".
        val badge = if (kind == CaptureListRowKind.Post) formatTrackCount(item.childCount) else null

        // Without a candidate label the thumbnail URL stands in, so label may still be null when both
        // are absent.
        val label = CaptureLabelFallback.labelFor(item.platformCandidates) ?: item.thumbnailUrl
        // Thumbnail fallback: the Tangle mark for shared text, a text poster for X, otherwise a placeholder.
        val fallback = when {
            kind == CaptureListRowKind.SharedText -> CaptureThumbnailFallback.TangleMark
            item.provider == "x" -> CaptureThumbnailFallback.Text
            else -> CaptureThumbnailFallback.Placeholder
        }

        // Best match per platform, only for matched rows.
        val platformMatches = if (trackState == CaptureTrackState.Matched) bestPerPlatform(matched) else emptyList()

        // A PostWithTrack row that shows neither the quiet no-match line nor a parse gets a status line:
        // its origin (when an author handle is shown) and its status.
        val statusLine = if (kind == CaptureListRowKind.PostWithTrack && !showQuietNoMatch && !isParsing) {
            // With a blank status label and no handle, the joined text is blank and the line becomes
            // null rather than an empty string.
            val statusValue = if (hasNoMatchStrip) "No matches" else item.statusLabel
            listOfNotNull(if (handle != null) item.originKindLabel else null, statusValue)
                .filter { it.isNotBlank() }.joinToString(" · ").ifBlank { null }
        } else null

        return CaptureListRowPresentation(
            kind = kind,
            originLabel = author,
            bodyText = title,
            trackCountLabel = badge,
            parsing = isParsing,
            showsTrackLine = showQuietNoMatch,
            trackState = trackState,
            trackArtworkUrl = label,
            thumbnailFallback = fallback,
            matchedPlatforms = platformMatches,
            statusLine = statusLine,
        )
    }

    fun formatTrackCount(count: Int): String = if (count == 1) "1 track" else "$count tracks"

    /**
     * One candidate per platform, the highest-scoring one (ties keep list order), sorted by
     * [PlatformOrder] rank and then by descending score.
     */
    fun bestPerPlatform(
        matched: List<CapturePlatformSearchCandidate>,
    ): List<CapturePlatformSearchCandidate> =
        matched
            .groupBy { it.platform }
            .map { (_, candidates) -> candidates.reduce { best, c -> if (best.score < c.score) c else best } }
            .sortedWith(compareBy<CapturePlatformSearchCandidate> { PlatformOrder.rank(it.platform) }
                .thenByDescending { it.score })

    /**
     * Maps a source-type name to its [SourceType.displayName], ignoring case and surrounding
     * whitespace. Falls back to the raw string when no matching [SourceType] is found.
     */
    fun resolveSourceLabel(raw: String): String =
        SourceType.all()
            .firstOrNull { it.name.equals(raw.trim(), ignoreCase = true) }
            ?.displayName
            ?: raw

    /**
     * Detail rows surfaced as label-value pairs: Type, Status, Confidence, Searched and Link.
     */
    fun buildDetailPairs(provenance: CaptureProvenance): List<Pair<String, String>> = buildList {
        // Prefers primary for the shown values; a group child has only secondary, so it still gets
        // details.
        val displayItem = provenance.primary ?: provenance.secondary

        if (displayItem != null) {
            val contentTypeValue = displayItem.contentTypeDisplayName
            // The unknown placeholder label is hidden instead of shown as a type.
            if (contentTypeValue.isNotBlank() && contentTypeValue != CaptureStrings.label("unknown")) {
                add("Type" to contentTypeValue)
            }

            val status = displayItem.statusLabel
            if (!status.isNullOrBlank()) {
                add("Status" to status)
            }

            // Confidence comes only from primary, so group children never show it.
            val confidence = provenance.primary?.formatCaptureLabel()?.ifBlank { null }
            if (confidence != null) add("Confidence" to confidence)

            if (displayItem.searchedPlatforms.isNotEmpty()) {
                add("Searched" to displayItem.searchedPlatforms.joinToString(", ") { resolveSourceLabel(it) })
            }

            // Link looks up secondary first, the reverse of displayItem, so a plain capture with both
            // set reads the same item either way.
            val link = (provenance.secondary ?: provenance.primary)?.sourceUrl?.ifBlank { null }
            if (link != null) add("Link" to link)
        }
    }

    /**
     * Feed tally: posts (everything but group children), searched captures (parsed, not a group parent,
     * not an empty slide, no read failure) and how many of those are matched.
     */
    fun summarize(items: List<PendingCaptureListItemUiModel>): CaptureSummary {
        // Same conditions as hasTrack in buildRow, plus excluding group parents, so searched counts
        // exactly the rows with a track.
        val searched = items.filter {
            !it.isGroupParent && !it.isEmptySlide && it.readFailureReason == null &&
                it.phase >= CaptureProgressPhase.PARSED
        }
        return CaptureSummary(
            posts = items.count { !it.isGroupChild },
            searched = searched.size,
            matched = searched.count { buildRow(it).trackState == CaptureTrackState.Matched },
        )
    }

    /**
     * Which items a row's provenance uses: a group child only as `secondary`, a group parent only as
     * `primary`, and any other capture as `primary` and, when its row shows the quiet no-match line,
     * also as `secondary`.
     */
    fun provenanceOf(item: PendingCaptureListItemUiModel): CaptureProvenance =
        when {
            item.isGroupChild -> CaptureProvenance(primary = null, secondary = item)
            item.isGroupParent -> CaptureProvenance(primary = item, secondary = null)
            else -> CaptureProvenance(
                primary = item,
                secondary = item.takeIf { buildRow(it).showsTrackLine },
            )
        }

    /**
     * Trimmed raw text of a plain text share (provider "unknown", not part of a group, not a link),
     * or null.
     */
    private fun sharedTextOf(item: PendingCaptureListItemUiModel): String? {
        if (item.isGroupParent || item.isGroupChild) return null
        if (item.provider != "unknown") return null
        val raw = item.rawText ?: return null
        val trimmed = raw.trim()
        // Link-like text is treated as a URL share, not shared text; the prefix check is
        // case-insensitive, so "HTTP…" is also excluded.
        if (trimmed.isEmpty() || trimmed.startsWith("http", ignoreCase = true)) return null
        return trimmed
    }

    /**
     * The row title: the filename description's label, else the caption snippet, else the trimmed raw
     * text when it is not a link.
     */
    private fun displayTitleOf(item: PendingCaptureListItemUiModel): String? {
        // Describes rawText when present, else the caption; a blank label falls through to the caption
        // itself.
        val byFilename = CaptureFileName.describe(item.rawText ?: item.captionSnippet).label
        if (!byFilename.isNullOrBlank()) return byFilename

        val caption = item.captionSnippet
        if (!caption.isNullOrBlank()) return caption

        val trimmed = item.rawText?.trim() ?: return null
        // Same link and empty rules as sharedTextOf, so a bare URL never becomes a title.
        if (trimmed.isEmpty() || trimmed.startsWith("http", ignoreCase = true)) return null
        return trimmed
    }
}
