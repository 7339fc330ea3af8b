/*
 * Turns a possibly missing TrackDetails into the flat MergeSuggestionTrackInfo held as trackA and
 * trackB in MergeSuggestionUiModel. Artist and source names are joined into comma-separated
 * strings, and optional fields pass through as null.
 */
package com.velnoro.dedupe.ui.screens.settings

import com.velnoro.p3.domain.core.DataTopic
import com.velnoro.p3.domain.core.SourceType
import com.velnoro.p3.domain.core.TrackDetails
import com.velnoro.music.ui.designsystem.icons.SourceKind
import com.velnoro.app.ui.shell.library.kind
import com.velnoro.p3.ui.support.formatDuration

/**
 * A read-only set of two topics: merge suggestions and tracks.
 */
val defaultTopics: Set<DataTopic> = setOf(DataTopic.MergeSuggestions, DataTopic.Tracks)

/** Maps domain SourceType to design-system SourceKind (the library's mapping). */
private fun SourceType.toSourceKind(): SourceKind = kind()

/**
 * A null track still yields a record with trackId kept, empty strings for title, artists and
 * sourcesDisplay, empty lists and null optional fields. Links whose source has the same type
 * collapse through distinct, so two links of one type give one name and one kind, in first-seen
 * order.
 */
fun buildMergeSuggestionTrackInfo(trackId: Long, track: TrackDetails?): MergeSuggestionTrackInfo {
    val info = track?.info
    return MergeSuggestionTrackInfo(
        trackId = trackId,
        title = info?.title.orEmpty(),
        artists = info?.artists?.joinToString(", ") { it.name }.orEmpty(),
        durationDisplay = info?.duration?.let(::formatDuration),
        durationSeconds = info?.duration,
        albumNames = track?.albums.orEmpty().map { it.info.name },
        releaseDateDisplay = info?.releaseDate?.toString(),
        bpm = info?.bpm,
        key = info?.key,
        coverImage = track?.coverImage,
        sourcesDisplay = track?.links.orEmpty()
            .map { it.sourceTrack().source.type.displayName() }
            .distinct()
            .joinToString(", "),
        sourceKinds = track?.links.orEmpty()
            .map { it.sourceTrack().source.type.toSourceKind() }
            .distinct(),
    )
}

/** Which of two duplicates a merge keeps: the one on more sources ranks higher. */
internal val TrackDetails.rank: Int get() = sources.size
