/*
 * Turns a track's combine state on one platform into the cell model the match UI shows: a label, a
 * tone, actions, an optional note and an inline kind, all chosen by status. toCellModel picks the
 * case and mostly builds the model through cellModel, which decides whether the found track and
 * confidence are kept. The extension properties and actionLabel then read that model to pick the
 * inline texts and the button wording. Because of this, the wording in actionLabel depends on the
 * note and action list that toCellModel set.
 */
package com.velnoro.trackmatch.ui.shell.combine

import com.velnoro.p3.domain.combine.CombineState
import com.velnoro.p3.domain.combine.TrackMatchStatus
import com.velnoro.p3.platform.search.FoundPlatformTrack
import com.velnoro.p3.platform.search.SearchFailureReason

/**
 * Confidence is shown as a whole percent, and a null confidence prints as 0%. For example, MATCH
 * with a null confidence gives "Match · 0%".
 */
fun CombineState?.toCellModel(
    platformName: String
): TrackMatchCellModel {
    // A null receiver gives the plain missing cell, with no actions, no match and no note.
    if (this == null) {
        return TrackMatchCellModel(
            label = "Not on $platformName",
            tone = TrackMatchCellTone.Missing,
            actions = emptyList(),
        )
    }

    val track = foundTrack
    val foundConfidence = confidence
    val rejectedTracks = rejected
    // True only when a found track exists and carries a libraryTrackId. It splits NEEDS_MERGE and
    // MERGED into a library-file case and a duplicate case.
    val trackAlreadyInLibrary = track?.libraryTrackId != null

    // The when has no else branch, so each status needs its own branch here. The progress statuses
    // pass keepMatch = false, so their cells carry no found track or confidence, while rejected
    // tracks still pass through.
    return when (status) {
        TrackMatchStatus.QUEUED ->
            cellModel(track, foundConfidence, rejectedTracks, "Queued…", TrackMatchCellTone.Progress, emptyList(), keepMatch = false)
        TrackMatchStatus.SEARCHING ->
            cellModel(track, foundConfidence, rejectedTracks, "Searching…", TrackMatchCellTone.Progress, emptyList(), keepMatch = false)
        TrackMatchStatus.OFFLINE ->
            cellModel(track, foundConfidence, rejectedTracks, "Offline…", TrackMatchCellTone.Progress, emptyList(), keepMatch = false)

        // When known is true, the label drops the percent. When known is false, a confidence of 87
        // gives "Found · 87%".
        TrackMatchStatus.FOUND_KNOWN -> cellModel(
            track,
            foundConfidence,
            rejectedTracks,
            if (known) "Found · known" else "Found · ${foundConfidence ?: 0}%",
            TrackMatchCellTone.Found,
            listOf(TrackMatchAction.WrongMatch, TrackMatchAction.SearchYourself),
            inlineKind = TrackMatchInlineKind.ToAdd,
        )
        // NeedsCheck makes detailsLabel read "Review". Because there is no note,
        // isConfirmableMatch stays false, so UseMatch and WrongMatch read "Confirm" and "Dismiss".
        TrackMatchStatus.MATCH_CHECK -> cellModel(
            track,
            foundConfidence,
            rejectedTracks,
            "Match? · ${foundConfidence ?: 0}%",
            TrackMatchCellTone.NeedsCheck,
            listOf(TrackMatchAction.UseMatch, TrackMatchAction.WrongMatch, TrackMatchAction.SearchYourself),
            inlineKind = TrackMatchInlineKind.Review,
        )
        TrackMatchStatus.MATCH -> cellModel(
            track,
            foundConfidence,
            rejectedTracks,
            "Match · ${foundConfidence ?: 0}%",
            TrackMatchCellTone.Found,
            listOf(TrackMatchAction.WrongMatch, TrackMatchAction.SearchYourself),
            inlineKind = TrackMatchInlineKind.ToAdd,
        )
        TrackMatchStatus.TO_ADD -> cellModel(
            track,
            foundConfidence,
            rejectedTracks,
            "To add",
            TrackMatchCellTone.Found,
            listOf(TrackMatchAction.WrongMatch, TrackMatchAction.SearchYourself),
            inlineKind = TrackMatchInlineKind.ToAdd,
        )

        // Order matters: merging is checked first, so a merge in progress shows "Merging…" even
        // for a library file. The final duplicate case keeps SearchYourself and the Review inline
        // kind.
        TrackMatchStatus.NEEDS_MERGE -> when {
            merging ->
                cellModel(track, foundConfidence, rejectedTracks, "Merging…", TrackMatchCellTone.Progress, emptyList(), note = "Tangle merges these once the sync that’s running finishes.")
            // With no SearchYourself and a non-null note, this model is confirmable, so its
            // buttons read "Merge" and "Wrong". inlineKind stays Status, so the inline label is
            // the label itself.
            trackAlreadyInLibrary -> cellModel(
                track,
                foundConfidence,
                rejectedTracks,
                "File? · ${foundConfidence ?: 0}%",
                TrackMatchCellTone.NeedsCheck,
                listOf(TrackMatchAction.UseMatch, TrackMatchAction.WrongMatch),
                note = "This looks like a file in your library, kept as a separate track. Merge them so $platformName can add the file."
            )
            else -> cellModel(
                track,
                foundConfidence,
                rejectedTracks,
                "Duplicate? · ${foundConfidence ?: 0}%",
                TrackMatchCellTone.NeedsCheck,
                listOf(TrackMatchAction.UseMatch, TrackMatchAction.WrongMatch, TrackMatchAction.SearchYourself),
                note = "This looks like a track already in your library. Merge them to add it here.",
                inlineKind = TrackMatchInlineKind.Review,
            )
        }

        // Both merged cases keep the found track and confidence, because keepMatch defaults to
        // true, but they offer no actions.
        TrackMatchStatus.MERGED -> if (trackAlreadyInLibrary) {
            cellModel(track, foundConfidence, rejectedTracks, "File found", TrackMatchCellTone.Found, emptyList(), note = "Tangle merged it with the file in your library. $platformName adds the file at the next sync.")
        } else {
            cellModel(track, foundConfidence, rejectedTracks, "Duplicate", TrackMatchCellTone.Found, emptyList(), note = "This track was already in your library as a separate copy. Tangle merged the two.")
        }

        // The NotFound inline kind gives the inline label "Search" and the title "Not found", and
        // the found match is dropped.
        TrackMatchStatus.NOT_FOUND -> cellModel(
            track,
            foundConfidence,
            rejectedTracks,
            "Not found",
            TrackMatchCellTone.Missing,
            listOf(TrackMatchAction.SearchYourself, TrackMatchAction.NotOnPlatform),
            note = "We couldn’t find it on $platformName, but you can try a manual search or mark it as not available.",
            keepMatch = false,
            inlineKind = TrackMatchInlineKind.NotFound,
        )

        TrackMatchStatus.NOT_ON_PLATFORM ->
            cellModel(track, foundConfidence, rejectedTracks, "Not on $platformName", TrackMatchCellTone.Missing, listOf(TrackMatchAction.SearchYourself), keepMatch = false)

        TrackMatchStatus.CONNECT ->
            cellModel(track, foundConfidence, rejectedTracks, "Connect $platformName", TrackMatchCellTone.Problem, listOf(TrackMatchAction.Connect), keepMatch = false)
        // A REFUSED failure puts Connect ahead of Retry and suggests reconnecting. Any other
        // reason gives only Retry and Search.
        TrackMatchStatus.SEARCH_FAILED ->
            if (failureReason == SearchFailureReason.REFUSED) {
                cellModel(track, foundConfidence, rejectedTracks, "Search failed", TrackMatchCellTone.Problem, listOf(TrackMatchAction.Connect, TrackMatchAction.Retry, TrackMatchAction.SearchYourself), note = "$platformName refused the search, so we don’t know if it has this track. Try again later, or reconnect $platformName in Settings.", keepMatch = false)
            } else {
                cellModel(track, foundConfidence, rejectedTracks, "Search failed", TrackMatchCellTone.Problem, listOf(TrackMatchAction.Retry, TrackMatchAction.SearchYourself), note = "We couldn’t search $platformName, so we don’t know if it has this track. Try again.", keepMatch = false)
            }

        // A track with no store offers gets the import-only note.
        TrackMatchStatus.NOT_IN_FILES -> TrackMatchCellModel(
            label = "Not in files",
            tone = TrackMatchCellTone.Missing,
            actions = listOf(TrackMatchAction.Import),
            note = if (storeOffers.isEmpty()) {
                "We couldn’t find it in your files. Import a folder that has it."
            } else {
                "We couldn’t find it in your files. Buy it, or import a folder that has it."
            },
            storeOffers = storeOffers,
        )
        // Stopped drops the match and leaves Search as the only action.
        TrackMatchStatus.STOPPED ->
            cellModel(track, foundConfidence, rejectedTracks, "Stopped", TrackMatchCellTone.Missing, listOf(TrackMatchAction.SearchYourself), keepMatch = false)
    }
}

/**
 * True for a model that has a note and UseMatch but not SearchYourself. Among toCellModel's
 * outputs, only the NEEDS_MERGE library-file cell meets this: the duplicate cell also offers
 * SearchYourself, and MATCH_CHECK has no note.
 */
val TrackMatchCellModel.isConfirmableMatch: Boolean
    get() = note != null && actions.contains(TrackMatchAction.UseMatch) &&
        !actions.contains(TrackMatchAction.SearchYourself)

/**
 * Null for ToAdd means no inline text is shown. Status falls back to the main label.
 */
val TrackMatchCellModel.inlineLabel: String?
    get() = when (inlineKind) {
        TrackMatchInlineKind.ToAdd -> null
        TrackMatchInlineKind.Review -> "Review"
        TrackMatchInlineKind.NotFound -> "Search"
        TrackMatchInlineKind.Status -> label
    }

/**
 * Only NotFound replaces the label with a fixed title; every other kind shows the label.
 */
val TrackMatchCellModel.inlineTitle: String
    get() = when (inlineKind) {
        TrackMatchInlineKind.ToAdd -> label
        TrackMatchInlineKind.Review -> label
        TrackMatchInlineKind.NotFound -> "Not found"
        TrackMatchInlineKind.Status -> label
    }

/**
 * Without a model, UseMatch and WrongMatch read "Confirm" and "Dismiss". Passing the model lets
 * the library-file merge cell read "Merge" and "Wrong" instead.
 */
fun actionLabel(
    action: TrackMatchAction,
    platformName: String,
    model: TrackMatchCellModel? = null,
): String = when (action) {
    TrackMatchAction.UseMatch -> if (model?.isConfirmableMatch == true) "Merge" else "Confirm"
    TrackMatchAction.WrongMatch -> if (model?.isConfirmableMatch == true) "Wrong" else "Dismiss"
    TrackMatchAction.SearchYourself -> "Search"
    TrackMatchAction.NotOnPlatform -> "Not on $platformName"
    TrackMatchAction.Retry -> "Retry"
    TrackMatchAction.Connect -> "Connect $platformName"
    TrackMatchAction.UseRejected -> "Confirm"
    TrackMatchAction.Play -> "Play"
    TrackMatchAction.Import -> "Import"
    TrackMatchAction.Buy -> "Buy"
}

/**
 * keepMatch = false clears found and confidence together, so hasMatchDetails then rests on
 * rejected and note. rejected is always kept. storeOffers is never passed here, so only the
 * NOT_IN_FILES branch, which builds the model directly, carries store offers.
 */
private fun cellModel(
    track: FoundPlatformTrack?,
    confidence: Int?,
    rejected: List<FoundPlatformTrack>,
    label: String,
    tone: TrackMatchCellTone,
    actions: List<TrackMatchAction>,
    note: String? = null,
    keepMatch: Boolean = true,
    inlineKind: TrackMatchInlineKind = TrackMatchInlineKind.Status,
): TrackMatchCellModel = TrackMatchCellModel(
    label = label,
    tone = tone,
    actions = actions,
    found = if (keepMatch) track else null,
    confidence = if (keepMatch) confidence else null,
    note = note,
    rejected = rejected,
    inlineKind = inlineKind,
)
