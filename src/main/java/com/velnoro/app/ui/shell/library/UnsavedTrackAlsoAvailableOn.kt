/*
 * Renders an inspector section listing other sources where the given track was found by search,
 * leaving out sources the track already has. Availability from the search controller is
 * deduplicated and sorted, then filtered against the track's own sources plus any extra sources
 * the caller passes. Each remaining match becomes an entry whose play and open actions go through
 * the track-selection dependencies, and whose save action adds the match to the library store
 * taken from the composition local. When there are no matches, loading is done and there is no
 * not-found message, nothing is emitted.
 */
package com.velnoro.app.ui.shell.library

import androidx.compose.runtime.Composable
import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.Track2
import com.velnoro.p3.domain.core.externalOpenAction
import com.velnoro.tangle.platform.SearchMatch
import com.velnoro.tangle.platform.isAlreadyOn
import com.velnoro.tangle.platform.sourceLabel
import com.velnoro.p3.ui.components.matching.MatchArtworks
import com.velnoro.app.ui.screens.tracks.TracksScreenDependencies
import com.velnoro.playback.ui.screens.tracks.table.rememberLibraryPlaybackSnapshot
import com.velnoro.playback.ui.screens.tracks.table.resolvePlaybackSnapshot
import com.velnoro.ui.shell.inspector.AlsoAvailableOnSection
import com.velnoro.ui.shell.inspector.InspectorAvailabilityEntry
import com.velnoro.ui.shell.inspector.distinctSortedMatches
import com.velnoro.ui.shell.inspector.isLoading
import com.velnoro.ui.shell.inspector.notFoundMessage
import com.velnoro.ui.shell.inspector.rememberInspectorAvailability

@Composable
fun UnsavedTrackAlsoAvailableOn(
    track: Track2,
    dependencies: TracksScreenDependencies,
    extraSources: List<Source> = emptyList(),
) {
    val availability = rememberInspectorAvailability(dependencies.trackSelection.searchController, track)
    val playbackSnapshot = rememberLibraryPlaybackSnapshot(dependencies.appServices)
    val libraryStore = LocalLibraryStore.current

    // Matches on sources the track already has are not offered again.
    val displaySources = track.sources.map { it.source } + extraSources
    // displaySources is the track's own sources followed by extraSources, and a hit is dropped
    // when isAlreadyOn reports true against that combined list.
    val hits =
        availability
            .distinctSortedMatches()
            .filterNot { it.isAlreadyOn(displaySources) }
    val isLoading = availability.isLoading
    val notFoundMessage = availability.notFoundMessage()

    // The section still shows with zero hits while loading or when a not-found message exists.
    if (hits.isEmpty() && !isLoading && notFoundMessage == null) return

    // onSave is null when no library store is provided, and OpenSubsonic matches get canOpen set
    // to false.
    val entries = hits.map { hit ->
        InspectorAvailabilityEntry(
            label = hit.sourceLabel,
            kind = hit.sourceType.kindOfType(),
            canOpen = hit !is SearchMatch.OpenSubsonicMatch,
            onPlay = {
                dependencies.trackSelection.playFromSearch(track, hit) { _, source ->
                    source.externalOpenAction(dependencies.externalLauncher)?.invoke()
                }
            },
            onOpen = { dependencies.trackSelection.openFromSearch(hit, dependencies.externalLauncher) },
            onSave = libraryStore?.let { store -> { store.addCandidate(TrackHit.SearchHit.fromAny(hit, track.metadata.title, track.metadata.artists.map { it.name })) } },
            playback = resolvePlaybackSnapshot(playbackSnapshot, track.id, MatchArtworks.artworkUrl(hit)),
        )
    }

    AlsoAvailableOnSection(
        entries = entries,
        isLoading = isLoading,
        notFoundMessage = notFoundMessage,
    )
}
