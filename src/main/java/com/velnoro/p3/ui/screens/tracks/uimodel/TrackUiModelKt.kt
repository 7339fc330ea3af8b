package com.velnoro.p3.ui.screens.tracks.uimodel

import com.velnoro.p3.domain.capture.CaptureArtistResolver
import com.velnoro.p3.domain.capture.CaptureDescriptorBuilder
import com.velnoro.p3.domain.capture.CaptureFileName
import com.velnoro.p3.domain.capture.CaptureFilterMatcher
import com.velnoro.p3.domain.capture.CaptureLabelFallback
import com.velnoro.p3.domain.capture.CaptureMetadataFormatter
import com.velnoro.p3.domain.capture.CaptureProgressPhase
import com.velnoro.p3.domain.capture.CaptureSourceResolver
import com.velnoro.p3.domain.capture.CaptureStatus
import com.velnoro.p3.domain.capture.CaptureStrings
import com.velnoro.p3.domain.capture.PendingCapture

/**
 * query is used only to resolve the source URL label; the other fields come from the capture
 * alone.
 */
internal fun PendingCapture.toTrackUiModel(query: String?): PendingCaptureListItemUiModel {
    // A null provider becomes "unknown" before normalizing, so the placeholder check and source
    // key always get a value.
    val provider = provider ?: "unknown"
    val contentType = CaptureStrings.normalize(provider)
    val isPlaceholder = CaptureStrings.isPlaceholder(contentType)

    // Terminal only while neither ready nor settled; an IDLE phase counts as terminal like
    // Cancelled or Failed. This feeds showSaveOnSpinner.
    val isTerminal = !isReady && !isSettled && (status is CaptureStatus.Cancelled ||
        status is CaptureStatus.Failed || phase == CaptureProgressPhase.IDLE)

    val isRetryMode = isRetry

    // When no source label can be resolved, the label falls back to one taken from candidates.
    val sourceUrlLabel = CaptureSourceResolver.resolve(this.sourceUrl, query)
        ?: CaptureLabelFallback.label(candidates)

    // Derives a stable negative id from the capture id
    val hash = "capture:$captureId".hashCode().toLong()
    // Widening to Long before abs keeps Int.MIN_VALUE from overflowing, and 0 maps to -1, so the
    // id is always below zero.
    val stableId = if (hash == 0L) -1L else -kotlin.math.abs(hash)

    // rowKey and id both come from captureId, so rebuilding the same capture gives the same row
    // key and id. A blank artist reads as "unknown" in the artist fields, but sourcePageUrl gets
    // the raw artist.
    return PendingCaptureListItemUiModel(
        pendingCaptureId = pendingCaptureId,
        rowKey = "pending-capture:$captureId",
        id = stableId,

        title = CaptureMetadataFormatter.formatTitle(this),
        artist = CaptureMetadataFormatter.formatArtist(this),

        artistRaw = artist.ifBlank { "unknown" },
        artistDisplayName = CaptureArtistResolver.resolve(artist.ifBlank { "unknown" }),
        originLabel = CaptureDescriptorBuilder.originLabel(artist.ifBlank { "unknown" }, handle, rawText),

        providerDisplayName = contentType,
        platformKey = CaptureStrings.sourceKey(contentType),
        statusLabel = CaptureMetadataFormatter.formatStatus(this),
        sourceUrlLabel = sourceUrlLabel,

        authorHandle = CaptureDescriptorBuilder.build(title, handle, rawText, caption),
        captionSnippet = caption,
        sourcePageUrl = CaptureArtistResolver.sourceUrlOf(artist, handle),

        rawText = rawText?.trim()?.takeIf { it.isNotEmpty() },

        statusName = statusName,
        confidence = confidence,
        syncId = syncId,
        candidates = candidates,

        matchesCurrentStatusFilter = !isPlaceholder && CaptureFilterMatcher.matchesStatus(contentType, statusName),
        isTerminalStatus = CaptureFilterMatcher.isTerminalStatus(statusName),
        matchesCurrentStatusFilterAndSync = !isPlaceholder &&
            CaptureFilterMatcher.matchesStatusAndSync(contentType, statusName, syncId),

        phase = phase,
        previewImageKey = previewImageKey,

        previewSourceUrl = sourceUrl,
        localPreviewImage = previewImage,
        contentTypeLabel = CaptureMetadataFormatter.formatContentType(this),

        isLocalCapture = CaptureMetadataFormatter.isLocal(this),
        showSaveOnSpinner = (isTerminal || isRetryMode) && !isPlaceholder,

        isRetry = isRetry,
        searchedPlatforms = searchedPlatforms,
        groupPostId = groupPostId,
        isFilterPlaceholder = isPlaceholder,
        createdAtMs = createdAtMs,

        fileNameLabel = CaptureFileName.fromName(rawText ?: caption).label,
        needsAccountLogin = needsAccountLogin,
        childCount = childCount,
        isGroupChild = isGroupChild,
        automationCaptureId = if (needsAccountLogin || previewImageKey != null) pendingCaptureId else null,
    )
}

internal fun String?.normalizeText(): String? = CaptureMetadataFormatter.cleanText(this)

/**
 * If both are blank, the blank title is returned.
 */
internal fun PendingCaptureListItemUiModel.buildDisplayTitle(): String = when {
    artist.isBlank() -> title
    title.isBlank() -> artist
    else -> "$artist - $title"
}

internal fun PendingCaptureListItemUiModel.formatCaptureLabel(): String {
    return CaptureMetadataFormatter.formatLabel(confidence)
}

internal fun PendingCaptureListItemUiModel.matchesQuery(query: String): Boolean {
    return CaptureMetadataFormatter.matches(
        query,
        title,
        artist,
        authorHandle,
        providerDisplayName,
        statusLabel,
        contentTypeDisplayName,
        rawText,
    )
}

/**
 * Rows that share a groupPostId share one key, so a group is matched as a unit.
 */
internal fun PendingCaptureListItemUiModel.trackKey(): String = this.groupPostId ?: this.pendingCaptureId

internal fun filterTracks(
    tracks: List<PendingCaptureListItemUiModel>,
    query: String,
): List<PendingCaptureListItemUiModel> {
    // A blank query returns the same list instance, unfiltered.
    if (query.isBlank()) return tracks
    val needle = query.trim().lowercase()
    val matchedGroupIds = HashSet<String>()

    // matchesQuery gets the raw query, while the caption check uses the trimmed, lowercased
    // needle.
    tracks.forEach { model ->
        // Group parents are matched without their own title
        val matchesContent = (if (model.isGroupParent) model.copy(title = "") else model)
            .matchesQuery(query) ||
            (model.captionSnippet?.lowercase()?.contains(needle) ?: false)

        if (matchesContent) {
            matchedGroupIds.add(model.trackKey())
        }
    }

    // Every row of a matched group is kept, in the input order.
    return tracks.filter { it.trackKey() in matchedGroupIds }
}
