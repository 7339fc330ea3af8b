/*
 * Turns one list track and its match cell into the Match Check screen model, and maps the screen's
 * action kinds back to the checker's actions. Buttons appear only for actions the cell allows.
 * Their labels and order depend on whether the match is confirmable. The list track, the found
 * track, store offers and rejected tracks each become a row. A row is marked playing by comparing
 * libraryKey: the list track compares through libraryTrackKey, and found tracks compare by their
 * id at source.
 */
package com.velnoro.trackmatch.ui.shell.combine

import com.velnoro.p3.platform.search.FoundPlatformTrack
import com.velnoro.p3.ui.shell.compact.combine.MatchCheckActionKind
import com.velnoro.p3.ui.shell.compact.combine.MatchCheckButtonUiModel
import com.velnoro.p3.ui.shell.compact.combine.MatchCheckOfferUiModel
import com.velnoro.p3.ui.shell.compact.combine.MatchCheckTrackUiModel
import com.velnoro.p3.ui.shell.compact.combine.MatchCheckUiModel
import com.velnoro.app.ui.shell.dialogs.CombineListTrack

/** Build the Match Check screen's data model for one list track and its match cell. */
fun buildMatchCheck(
    listTrack: CombineListTrack,
    key: String?,
    platformName: String,
    cell: TrackMatchCellModel,
    libraryKey: String?,
    linked: Boolean,
): MatchCheckUiModel {
    // needsCheck picks the question title, and it gates the title hint when the cell has no note.
    val needsCheck = cell.tone == TrackMatchCellTone.NeedsCheck
    val confirmable = cell.isConfirmableMatch
    val track = cell.foundTrack

    // The order of the add calls is the order of the buttons. A confirmable match reads "Wrong"
    // then "Merge", and any other match reads "Confirm" then "Dismiss". Since confirmable is
    // either true or false, UseMatch adds at most one button.
    val buttons = buildList {
        if (!confirmable && TrackMatchAction.UseMatch in cell.actions) {
            add(MatchCheckButtonUiModel(MatchCheckActionKind.UseMatch, "Confirm", primary = true))
        }
        if (TrackMatchAction.WrongMatch in cell.actions) {
            add(
                MatchCheckButtonUiModel(
                    MatchCheckActionKind.WrongMatch,
                    label = if (confirmable) "Wrong" else "Dismiss",
                ),
            )
        }
        if (confirmable && TrackMatchAction.UseMatch in cell.actions) {
            add(MatchCheckButtonUiModel(MatchCheckActionKind.UseMatch, "Merge", primary = true))
        }
        if (TrackMatchAction.NotOnPlatform in cell.actions) {
            add(MatchCheckButtonUiModel(MatchCheckActionKind.NotOnPlatform, "Not available"))
        }
        if (TrackMatchAction.Retry in cell.actions) {
            add(MatchCheckButtonUiModel(MatchCheckActionKind.Retry, "Retry", primary = true))
        }
        if (TrackMatchAction.Connect in cell.actions) {
            add(
                MatchCheckButtonUiModel(
                    MatchCheckActionKind.Connect,
                    "Connect $platformName",
                    primary = true,
                ),
            )
        }
        if (TrackMatchAction.Import in cell.actions) {
            add(MatchCheckButtonUiModel(MatchCheckActionKind.Import, "Import a folder"))
        }
    }
    // Search goes to its own secondary list, which is empty when the cell does not offer
    // SearchYourself.
    val secondary = listOfNotNull(
        if (TrackMatchAction.SearchYourself in cell.actions) {
            MatchCheckButtonUiModel(MatchCheckActionKind.SearchYourself, "Search")
        } else {
            null
        },
    )

    // Your own row is playable only when the list is linked and the track has a library id. It is
    // marked playing when libraryKey equals that id's library key, for example "library:42" for id
    // 42.
    return MatchCheckUiModel(
        title = if (needsCheck) "Is this the same track?" else cell.label,
        yours = MatchCheckTrackUiModel(
            key = "yours",
            eyebrow = "In your list",
            title = listTrack.title,
            subtitle = listTrack.artist.takeIf(String::isNotBlank),
            sourceLabel = key,
            confidenceLabel = null,
            playable = linked && listTrack.trackId != null,
            playing = listTrack.trackId?.let { libraryKey == libraryTrackKey(it) } ?: false,
        ),
        found = track?.let {
            // A found track that has a library id is labelled as one of your files, not as a
            // result from the platform.
            trackRow(
                libraryKey = libraryKey,
                track = it,
                eyebrow = if (it.libraryTrackId != null) "In your files" else "Found on $platformName",
                confidence = cell.confidence,
            )
        },
        reason = cell.note ?: if (needsCheck && track != null) {
            // A note on the cell always takes precedence. The title hint is shown only when the
            // match needs checking and there is a found track, and otherwise the reason is null.
            titleMismatchHint(listTrack, track)
        } else {
            null
        },
        buttons = buttons,
        secondary = secondary,
        offers = cell.storeOffers.map { offer ->
            MatchCheckOfferUiModel(
                trackRow(libraryKey, offer.track, offer.track.sourceType.label, offer.confidence),
            )
        },
        rejected = cell.rejected.map { trackRow(libraryKey, it, eyebrow = "Marked wrong", confidence = null) },
    )
}

/** The screen's action ids map one for one onto the checker's actions. */
fun MatchCheckActionKind.toTrackMatchAction(): TrackMatchAction = when (this) {
    // This when has no else branch, so adding a MatchCheckActionKind means adding its mapping
    // here.
    MatchCheckActionKind.UseMatch -> TrackMatchAction.UseMatch
    MatchCheckActionKind.WrongMatch -> TrackMatchAction.WrongMatch
    MatchCheckActionKind.SearchYourself -> TrackMatchAction.SearchYourself
    MatchCheckActionKind.NotOnPlatform -> TrackMatchAction.NotOnPlatform
    MatchCheckActionKind.Retry -> TrackMatchAction.Retry
    MatchCheckActionKind.Connect -> TrackMatchAction.Connect
    MatchCheckActionKind.Import -> TrackMatchAction.Import
}

/**
 * The hint shown under a match that needs checking. It asks for a listen to both tracks, and says
 * so when the found title does not read the same as the list's title.
 */
internal fun titleMismatchHint(listTrack: CombineListTrack, track: FoundPlatformTrack): String {
    // Trimming and lowercasing make " Blue Sky " and "blue sky" count as the same title.
    val listTitle = listTrack.title.trim().lowercase()
    val foundTitle = track.title?.trim()?.lowercase().orEmpty()
    // A found track without a title becomes empty here, so it never triggers the differing-titles
    // text.
    return if (foundTitle.isNotEmpty() && foundTitle != listTitle) {
        "The titles differ. Play both to check."
    } else {
        "Play both to check."
    }
}

/** The playing key of a library track, beside the found tracks' ids at their source. */
internal fun libraryTrackKey(trackId: Long): String = "library:$trackId"

/** One candidate track's row on the checker. */
private fun trackRow(
    libraryKey: String?,
    track: FoundPlatformTrack,
    eyebrow: String,
    confidence: Int?,
): MatchCheckTrackUiModel = MatchCheckTrackUiModel(
    eyebrow = eyebrow,
    title = track.title ?: "Track ${track.idAtSource}",
    subtitle = listOfNotNull(track.artist, track.albumLine())
        .joinToString(" · ")
        .takeIf(String::isNotBlank),
    key = track.idAtSource,
    playable = true,
    playing = libraryKey == track.idAtSource,
    sourceLabel = track.sourceType.label,
    confidenceLabel = confidence?.let { "$it%" },
)
