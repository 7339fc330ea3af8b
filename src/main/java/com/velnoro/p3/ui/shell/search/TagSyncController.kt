package com.velnoro.p3.ui.shell.search

import com.velnoro.p3.domain.core.PlaylistEntryRef
import com.velnoro.p3.domain.core.SourceRegistry
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.TagRepository
import com.velnoro.p3.domain.library.LibraryTagRules
import com.velnoro.p3.ui.screens.preview.SearchMatchSources
import com.velnoro.tangle.platform.SearchMatch
import com.velnoro.p3.platform.search.SearchResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Handles tag add/remove and association-key lookups for search results.
 */
class TagSyncController(
    private val tagRepository: TagRepository,
    private val sourceRegistry: SourceRegistry,
    private val onTagSelected: suspend (List<Long>, Tag) -> Boolean,
    private val runSearch: (SearchResult, (Long?) -> Unit) -> Unit,
    private val scope: CoroutineScope,
) {
    /**
     * Apply [tag] to the library track behind [result]. If no library
     * track is found, hands the result to [runSearch] and tags the track
     * it reports in the background; in that case returns true right away.
     */
    suspend fun toggleTag(
        result: SearchResult,
        tag: Tag,
    ): Boolean {
        val resolvedId = findTrackIdForMatch(result)
        if (resolvedId == null) {
            // The callback may run after this call has returned, so its tagging result is never
            // reported back; a null id means nothing is tagged.
            runSearch(result) { id ->
                if (id != null) {
                    // Launched on the controller's scope because the callback is not a suspend
                    // context.
                    scope.launch { tagTrack(id, tag) }
                }
            }
            return true
        }
        return tagTrack(resolvedId, tag)
    }

    /**
     * Resolve which of the supplied tags are already attached to the
     * track this result represents, returning their association keys.
     *
     * For playlists the check is membership; for other tags it checks
     * the track's tag list, matching by `associationKey`.
     */
    suspend fun collectAssociationKeys(
        result: SearchResult,
        tags: List<Tag>,
    ): Set<String> {
        val resolvedTrackId = findTrackIdForMatch(result) ?: return emptySet()
        val keys = mutableSetOf<String>()
        for (tag in tags) {
            val isLinked = when {
                LibraryTagRules.isPlaylistTag(tag) -> {
                    // Playlist membership is checked by scanning every position of the playlist
                    // for this track.
                    val positions = tagRepository.getPlaylistPositionsForTag(tag)
                    positions.any { it.trackId == resolvedTrackId }
                }
                else -> {
                    // This lookup does not depend on the tag, so it repeats the same query for
                    // every non-playlist tag in the list; a failed lookup counts as not linked.
                    val taggedOption = tagRepository.getTagsForTracks(listOf(resolvedTrackId)).getOrNull()
                    taggedOption?.any { it.associationKey == tag.associationKey } == true
                }
            }
            if (isLinked) keys.add(tag.associationKey)
        }
        return keys
    }

    /**
     * Remove a tag association from the track this result represents.
     * Returns false if the track can't be resolved or isn't in the playlist.
     *
     * For playlists, walks every entry of the playlist matching this
     * trackId and removes each, stopping at the first failure.
     */
    suspend fun untagMatches(
        result: SearchResult,
        tag: Tag,
    ): Boolean {
        val resolvedId = findTrackIdForMatch(result) ?: return false
        return if (!LibraryTagRules.isPlaylistTag(tag)) {
            tagRepository.removeTagFromTracks(listOf(resolvedId), tag).isRight()
        } else {
            val positions = tagRepository.getPlaylistPositionsForTag(tag)
                .filter { it.trackId == resolvedId }
            // An empty result means the track is not in this playlist, which reports false rather
            // than a vacuous true from all().
            if (positions.isEmpty()) {
                return false
            }
            // all() short-circuits, so entries after the first failed removal stay in the playlist
            // and earlier removals are not rolled back.
            positions.all { entry ->
                tagRepository.removePlaylistEntryByPosition(
                    playlistTag = tag,
                    trackId = resolvedId,
                    position = entry.position,
                ).isRight()
            }
        }
    }

    /**
     * Apply the chosen tag to the track this result represents.
     * Returns true if the association/edit was successful.
     */
    private suspend fun tagTrack(trackId: Long, tag: Tag): Boolean {
        return if (LibraryTagRules.isPlaylistTag(tag)) {
            // Playlist tags go through the injected handler, while other tags are written to the
            // repository directly.
            onTagSelected(listOf(trackId), tag)
        } else {
            // A null second argument is passed for a library track that has no playlist entry
            // behind it.
            tagRepository.tagEntries(listOf(PlaylistEntryRef(trackId, null)), tag).isRight()
        }
    }

    /**
     * Resolve a SearchResult to a library trackId. Walks the per-source
     * matches, extracts the source-specific identifier, and looks it up
     * against the matching source.
     */
    private suspend fun findTrackIdForMatch(result: SearchResult): Long? {
        for ((sourceType, match) in result.matches) {
            val value = SearchMatchSources.matchValue(match) ?: continue
            // An OpenSubsonic match carries its own source, so the registry lookup is only a
            // fallback; when several sources share a type, the first registered one is used.
            val source = (match as? SearchMatch.OpenSubsonicMatch)?.source
                ?: sourceRegistry.getByType(sourceType).firstOrNull()?.source
                ?: continue
            val trackId = tagRepository.findTrackIdBySource(source, value)
            // The first source that resolves wins; later matches are not consulted.
            if (trackId != null) return trackId
        }
        return null
    }
}
