/*
 * Turns tracks into display rows and similarity text for merge and split dialogs. A merge row
 * formats one track's own info, and a split row is made for each detail visible in a scope, using
 * info merged from that detail. The similarity analysis scores every non-primary track against the
 * chosen primary and returns per-track labels plus an optional warning. Both row builders format
 * fields the same way.
 */
package com.velnoro.app.ui.shell.dialogs

import com.velnoro.p3.domain.core.Track2
import com.velnoro.p3.domain.core.TrackVisibility
import com.velnoro.p3.domain.core.TrackVisibilityScope
import com.velnoro.p3.domain.images.ImageItemFactory
import com.velnoro.p3.domain.merge.TrackFingerprints
import com.velnoro.p3.domain.merge.TrackSimilarityScorer
import com.velnoro.p3.ui.screens.tracks.uimodel.formatTwoDecimals
import com.velnoro.app.ui.shell.library.TrackListHelpers
import com.velnoro.p3.ui.support.formatDuration
import com.velnoro.playback.ui.screens.tracks.table.TrackMetadataMerger

internal fun Track2.toMergeDialogTrackRow(): MergeTrackDialogRow {
    val i = info()
    // A blank title shows as "Untitled track"; a missing album, duration, bpm, date or blank
    // comments become empty strings, and a missing rating becomes 0.
    val title = i.title.ifBlank { "Untitled track" }
    val artist = i.artists.joinToString(", ") { it.name }
    val album = album() ?: ""
    val duration = i.duration?.let { formatDuration(it) }.orEmpty()
    val bpm = i.bpm?.formatTwoDecimals().orEmpty()
    val rating = i.starRating?.toInt() ?: 0
    val date = i.releaseDate?.toString().orEmpty()
    val comments = i.comments?.takeIf { it.isNotBlank() }.orEmpty()
    // Each detail's link source is reduced to a kind and duplicates are dropped, so several
    // details of one kind list it once.
    val sourceKinds = details()
        .map { TrackListHelpers.kindOfSource(it.link().source) }
        .distinct()

    val item = ImageItemFactory.create(this)

    return MergeTrackDialogRow(
        trackId = id(),
        title = title,
        artist = artist,
        album = album,
        duration = duration,
        bpm = bpm,
        rating = rating,
        releaseDate = date,
        comments = comments,
        sources = sourceKinds,
        artwork = item,
    )
}

internal fun buildMergeSimilarityAnalysis(
    tracks: List<Track2>,
    primaryTrackId: Long?,
): MergeSimilarity {
    // A null primaryTrackId or one matching no track returns no labels and no warning.
    val primary = tracks.firstOrNull { primaryTrackId != null && it.id() == primaryTrackId }
        ?: return MergeSimilarity(labels = emptyMap(), warning = null)
    // Every track sharing the primary's id is excluded, so the primary never gets a label.
    val others = tracks.filter { it.id() != primary.id() }

    val perTrackPercent = others.associate { track ->
        track.id() to if (primary.info().title.isBlank() || track.info().title.isBlank()) {
            null
        } else {
            val fp1 = TrackFingerprints.fingerprintOf(primary)
            val fp2 = TrackFingerprints.fingerprintOf(track)
            (TrackSimilarityScorer.score(fp1, fp2).similarity() * 100).toInt()
        }
    }

    val similarityText = perTrackPercent.mapValues { (_, pct) ->
        pct?.let { "$it% similar" } ?: "Similarity unavailable"
    }

    // Only scored tracks count, and no warning is given when none were scored; scores of 85 and 62
    // warn with 62, since 62 is below 70.
    val lowestPercent = perTrackPercent.values.filterNotNull().minOrNull()
    val warning = if (lowestPercent != null && lowestPercent < LOW_SIMILARITY_THRESHOLD_PERCENT) {
        "These tracks may not be the same song. The least similar track is " +
            "$lowestPercent% similar to the one you picked. You can still merge them."
    } else {
        null
    }

    return MergeSimilarity(similarityText, warning)
}

internal fun rowsForScope(
    track: Track2,
    scope: TrackVisibilityScope,
): List<SplitTrackDialogRow> = TrackVisibility.visibleDetails(track, scope).map { details ->
    val merged = TrackMetadataMerger.mergeTrackInfo(track, details)
    val i = merged.info()
    val title = i.title.ifBlank { "Untitled track" }
    val artist = i.artists.joinToString(", ") { artist -> artist.name }
    val album = merged.album() ?: ""
    val duration = i.duration?.let { formatDuration(it) }.orEmpty()
    val bpm = i.bpm?.formatTwoDecimals().orEmpty()
    val rating = i.starRating?.toInt() ?: 0
    val date = i.releaseDate?.toString().orEmpty()
    val comments = i.comments?.takeIf { it.isNotBlank() }.orEmpty()
    val sourceKinds = merged.details()
        .map { TrackListHelpers.kindOfSource(it.link().source) }
        .distinct()
    // The artwork is built from this detail as well as the track, unlike the merge row.
    val item = ImageItemFactory.create(track, details)
    SplitTrackDialogRow(
        title = title,
        artist = artist,
        album = album,
        duration = duration,
        bpm = bpm,
        rating = rating,
        releaseDate = date,
        comments = comments,
        sources = sourceKinds,
        artwork = item,
    )
}

// Similarity percentages below this value produce the merge warning.
private const val LOW_SIMILARITY_THRESHOLD_PERCENT = 70
