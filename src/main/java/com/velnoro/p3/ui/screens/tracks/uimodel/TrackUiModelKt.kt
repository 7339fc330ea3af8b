/*
 * Maps a pending capture into a list row model and supports searching that list. toTrackUiModel
 * derives every display and capability field from the capture through the capture formatters.
 * filterTracks uses matchesQuery and trackKey so that a match on any member of a group keeps every
 * row sharing its key.
 */
package com.velnoro.p3.ui.screens.tracks.uimodel

import com.velnoro.p3.domain.capture.CaptureDescriptorBuilder
import com.velnoro.p3.domain.capture.CaptureMetadataFormatter
import com.velnoro.p3.domain.capture.CaptureProgressPhase
import com.velnoro.p3.domain.capture.CaptureStatus
import com.velnoro.p3.domain.capture.CaptureStrings
import com.velnoro.p3.domain.capture.PendingCapture

/**
 * Every field comes from the capture alone; [query] (the list's text filter) labelled the capture's
 * link in a model that kept such a label, which this one does not.
 */
internal fun PendingCapture.toTrackUiModel(query: String?): PendingCaptureListItemUiModel {
    // The local provider shadows the capture's own property, and a null becomes "unknown" before
    // it is normalized.
    val provider = provider ?: "unknown"
    val contentType = CaptureStrings.normalize(provider)
    val isPlaceholder = CaptureStrings.isPlaceholder(contentType)

    // A terminal capture is neither ready nor settled and is cancelled, failed or still idle.
    // Together with retry mode, this sets the save-on-spinner flag below unless the content type
    // is a placeholder.
    val isTerminal = !isReady && !isSettled && (status is CaptureStatus.Cancelled ||
        status is CaptureStatus.Failed || phase == CaptureProgressPhase.IDLE)

    val isRetryMode = isRetry

    // Derives a stable negative id from the capture id
    val hash = "capture:$pendingCaptureId".hashCode().toLong()
    // A zero hash maps to -1, so every id is strictly negative. The hash is an Int widened to
    // Long, so abs cannot overflow.
    val stableId = if (hash == 0L) -1L else -kotlin.math.abs(hash)

    // rowKey and id both come from the capture's id, so rebuilding the same capture gives the same
    // row key and id. A blank artist reads as "unknown" in the origin label.
    return PendingCaptureListItemUiModel(
        pendingCaptureId = pendingCaptureId,
        rowKey = "pending-capture:$pendingCaptureId",
        stableTrackId = stableId,
        title = CaptureMetadataFormatter.formatTitle(this),
        artist = CaptureMetadataFormatter.formatArtist(this),
        provider = provider,
        providerDisplayName = contentType,
        originKindLabel = CaptureDescriptorBuilder.originLabel(artist.ifBlank { "unknown" }, handle, rawText),
        contentType = contentType,
        contentTypeDisplayName = CaptureMetadataFormatter.formatContentType(this),
        statusLabel = CaptureMetadataFormatter.formatStatus(this),
        thumbnailUrl = previewImage,
        authorHandle = CaptureDescriptorBuilder.build(title, handle, rawText, caption),
        captionSnippet = caption,
        sourceUrl = sourceUrl,
        rawText = rawText?.trim()?.takeIf { it.isNotEmpty() },
        status = statusName,
        confidence = confidence,
        resolvedTrackSyncId = syncId,
        platformCandidates = candidates,
        supportsTrackResolution = isReady,
        supportsDismiss = status !is CaptureStatus.Resolved,
        supportsShowInLibrary = syncId != null,
        phase = phase,
        extractionId = null,
        previewImageKey = previewImageKey,
        parseStatus = null,
        readFailureReason = (status as? CaptureStatus.Failed)?.let { it.reason ?: "Couldn't search for it" },
        needsAccountLogin = needsAccountLogin,
        showSaveOnSpinner = (isTerminal || isRetryMode) && !isPlaceholder,
        isReading = phase == CaptureProgressPhase.IDLE,
        searchedPlatforms = searchedPlatforms,
        slideLabel = null,
        isEmptySlide = isEmptySlide,
        createdAtMs = createdAtMs,
        postedOnLabel = null,
        isGroupParent = childCount > 0,
        childCount = childCount,
        isGroupChild = isGroupChild,
        groupPostId = groupPostId,
    )
}

internal fun String?.normalizeText(): String? = CaptureMetadataFormatter.cleanText(this)

/**
 * Joins artist and title as "Artist - Title", or falls back to whichever one is non-blank. If both
 * are blank, the blank title is returned.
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
 * Rows in the same group share groupPostId, so filtering treats a group as one unit. Ungrouped
 * rows use their own capture id as the key.
 */
internal fun PendingCaptureListItemUiModel.trackKey(): String = this.groupPostId ?: this.pendingCaptureId

internal fun filterTracks(
    tracks: List<PendingCaptureListItemUiModel>,
    query: String,
): List<PendingCaptureListItemUiModel> {
    // A blank query returns the list unchanged. Otherwise the caption test below uses the trimmed,
    // lowercased needle, while matchesQuery receives the raw query.
    if (query.isBlank()) return tracks
    val needle = query.trim().lowercase()
    val matchedGroupIds = HashSet<String>()

    // The first pass collects the key of each row that matches on its fields or its caption. For
    // example, a child whose caption contains the needle adds its groupPostId.
    tracks.forEach { model ->
        // Group parents are matched without their own title
        val matchesContent = (if (model.isGroupParent) model.copy(title = "") else model)
            .matchesQuery(query) ||
            (model.captionSnippet?.lowercase()?.contains(needle) ?: false)

        if (matchesContent) {
            matchedGroupIds.add(model.trackKey())
        }
    }

    // The second pass keeps each row whose key was matched, so a matching child also keeps its
    // parent and siblings, in their original order.
    return tracks.filter { it.trackKey() in matchedGroupIds }
}
