package com.velnoro.p3.ui.shell.feedback

import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.feedback.FeedbackIcon
import com.velnoro.p3.domain.feedback.FeedbackIntent
import com.velnoro.p3.domain.feedback.FeedbackMessage
import com.velnoro.p3.domain.feedback.FeedbackMessages

/**
 * Factory for per-source up-to-date feedback messages.
 *
 * Creates an auto-dismissing [FeedbackMessage] confirming that a source is current.
 * A [Source.SpotifyCsv] source gets an "Import complete" message with a CSV badge; a
 * [Source.File] source is named by its file name (or "Files" when that is blank); any other
 * source is named by its display name.
 */
public object UpToDateFeedbackFactory {

    /**
     * Returns a finished success message with no progress bar that always auto-dismisses. The id
     * comes from the source id alone, so a second call for the same source yields the same id as
     * any earlier message for it.
     */
    public fun create(source: Source): FeedbackMessage {
        val isSpotify = source is Source.SpotifyCsv
        val title = if (isSpotify) "Spotify" else "Sync complete"
        val label = when {
            isSpotify -> "Import complete"
            // The smart cast lets this branch read the file name. Only a blank name falls back to
            // "Files"; a name like "a.csv" gives "a.csv is up to date."
            source is Source.File -> "${source.name.ifBlank { "Files" }} is up to date."
            else -> "${source.displayName} is up to date."
        }
        // Only the CSV source sets the badge and accessible title; every other source leaves both
        // null.
        return FeedbackMessage(
            id = FeedbackMessages.idFor(source.id),
            title = title,
            titleBadge = if (isSpotify) "CSV" else null,
            titleAccessibleName = if (isSpotify) "Spotify(csv)" else null,
            description = label,
            showProgress = false,
            autoDismiss = true,
            intent = FeedbackIntent.Success,
            icon = FeedbackIcon.Success,
        )
    }

}
