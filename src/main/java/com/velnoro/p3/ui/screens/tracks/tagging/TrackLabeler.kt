/*
 * Turns selected track ids into Track2 objects and into "artists - title" text for tagging
 * screens. resolveTracks looks in a supplied list first, then the repository; buildTrackLabel
 * labels only the active track when at most one id is selected, otherwise fetches every selected
 * id.
 */
package com.velnoro.p3.ui.screens.tracks.tagging

import com.velnoro.p3.domain.core.Artist
import com.velnoro.p3.domain.core.TagRepository
import com.velnoro.p3.domain.core.Track2
import kotlinx.coroutines.flow.StateFlow

/**
 * @brief Resolves displayable track labels and selected track objects for tagging workflows.
 */
class TrackLabeler(
    private val repository: TagRepository,
    private val selectedIds: StateFlow<Set<Long>>,
    private val nowPlaying: StateFlow<Pair<Long, String?>?>
) {
    suspend fun resolveTracks(selected: Set<Long>, tracks: List<Track2>): List<Track2> {
        if (selected.isEmpty()) return emptyList()

        // Indexing by id gives constant-time lookups; if an id repeats in the list, the last track
        // wins.
        val tracksById = tracks.associateBy { it.id }
        val resolved = ArrayList<Track2>()
        selected.forEach { id ->
            val fromVisibleList = tracksById[id]
            // Only ids missing from the list reach the repository; ids found nowhere are dropped,
            // so the result can be shorter than selected.
            val resolvedTrack = fromVisibleList ?: repository.getTrackById(id)
            if (resolvedTrack != null) {
                resolved.add(resolvedTrack)
            }
        }
        return resolved
    }

    suspend fun buildTrackLabel(selectedTrackIds: Set<Long>, activeTrack: Track2): String {
        // With zero or one id the set is ignored; artists A and B with title T give "A, B - T".
        if (selectedTrackIds.size <= 1) {
            val details = activeTrack.details
            val title = details.title
            return "${details.artists.joinToString(", ") { artist: Artist -> artist.name }} - $title"
        }

        val selectedTracks = ArrayList<Track2>()
        selectedTrackIds.forEach { id ->
            val track = repository.getTrackById(id)
            if (track != null) {
                selectedTracks.add(track)
            }
        }

        // Labels follow the set's iteration order, one per line.
        return selectedTracks.map { track ->
            val details = track.details
            val title = details.title
            "${details.artists.joinToString(", ") { artist: Artist -> artist.name }} - $title"
        }.joinToString("\n")
    }
}
