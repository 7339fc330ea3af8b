/*
 * Gathers playlist tags from each source, fetches a sync snapshot per tag, and ranks the results
 * by item count. persistOrder then writes one entry's items back with fresh positions. Each
 * entry's expanded flag decides the direction of that write, so the flag has to stay in step with
 * what was last stored.
 */
package com.velnoro.p3.ui.jank

import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.TagRepository
import com.velnoro.p3.domain.core.TagType
import com.velnoro.p3.domain.sync.SnapshotItem
import com.velnoro.p3.domain.sync.SyncService
import com.velnoro.p3.ui.screens.tracks.sidebar.childKeyForTag
import com.velnoro.p3.platform.auth.AuthState
import com.velnoro.p3.platform.auth.AuthStateSource

class PlaylistOrderer(
    private val repository: TagRepository,
    private val syncService: SyncService,
    private val authStore: AuthStateSource,
    private val sourcesProvider: () -> Collection<Source>
) {
    class PlaylistEntry(val tag: Tag, val source: Source, val items: List<SnapshotItem>) {
        var expanded = false
        fun getDisplayName(): String = childKeyForTag(tag)
    }

    /**
     * True only when there is no active session and at least one source exists.
     */
    fun canSync(): Boolean =
        authStore.state.value !is AuthState.ActiveSession && sourcesProvider().isNotEmpty()

    suspend fun collectTopPlaylists(limit: Int): List<PlaylistEntry> {
        // A failed tag lookup counts as no tags, and only playlist tags whose source matches the
        // current one are kept.
        val playlistTags = sourcesProvider().flatMap { source ->
            repository.getAllTagsForSource(source).getOrNull()
                .orEmpty()
                .filter { it.type == TagType.Playlist && it.source.source == source }
                .map { it to source }
        }
        // Tags without a snapshot are dropped; the sort is stable, so entries with equal sizes
        // keep their gathering order.
        return playlistTags.mapNotNull { (tag, source) ->
            syncService.fetchSnapshot(tag.source.id, source)?.let {
                PlaylistEntry(tag, source, it.snapshot.items)
            }
        }.sortedWith(compareByDescending<PlaylistEntry> { it.items.size })
            .take(limit)
    }

    // Each call flips the entry between its original and reversed order.
    suspend fun persistOrder(entry: PlaylistEntry): Int {
        // The flag is flipped before reading it, so the first call on a new entry writes the
        // reversed order.
        entry.expanded = !entry.expanded
        val reordered = if (entry.expanded) entry.items.asReversed() else entry.items
        // Positions are renumbered from 0 in the new order, so three reversed items give the old
        // last item position 0.
        val newSnapshot = reordered.mapIndexed { idx, it -> it.copy(position = idx) }
        repository.replacePlaylistPositions(entry.tag, entry.source, newSnapshot)
        return entry.items.size
    }
}
