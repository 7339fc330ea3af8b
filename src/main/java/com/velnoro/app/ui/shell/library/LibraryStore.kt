package com.velnoro.app.ui.shell.library

import com.velnoro.p3.domain.feedback.FeedbackIcon
import com.velnoro.p3.domain.feedback.FeedbackIntent
import com.velnoro.p3.domain.feedback.FeedbackMessage
import com.velnoro.p3.domain.feedback.FeedbackSink
import java.util.LinkedHashMap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

/**
 * Session-scoped state for the Library save sheet.
 *
 * Holds the sheet's current target, the playlist IDs already resolved per track key and
 * the capture candidates known per source key. Lookups are shared per key; a failed or
 * empty lookup does not enter membership state, which closes the sheet and lets a later
 * request retry.
 */
class LibraryStore(
    private val scope: CoroutineScope,
    private val idLoader: suspend (TrackHit) -> List<Long>,
    private val feedbackSink: FeedbackSink?,
) {
    private val _membership = MutableStateFlow<UnsavedTrackAddToRequest?>(null)
    val membership: StateFlow<UnsavedTrackAddToRequest?> = _membership.asStateFlow()

    private val _playlistIdsByKey = MutableStateFlow<Map<String, List<Long>>>(emptyMap())

    /**
     * First resolved playlist ID for every track key whose lookup succeeded.
     */
    val firstPlaylistIdByKey: StateFlow<Map<String, Long>> =
        FirstIdFlow(_playlistIdsByKey).stateIn(scope, SharingStarted.Eagerly, emptyMap())

    private val _candidates = MutableStateFlow<Map<String, TrackHit>>(emptyMap())
    val candidates: StateFlow<Map<String, TrackHit>> = _candidates.asStateFlow()

    private val pendingLookups = MutableStateFlow<Map<String, Deferred<List<Long>>>>(emptyMap())
    private var nextRevision = 0L

    fun updateMembership(target: TrackHit, ownerKind: LibraryMembershipKind = LibraryMembershipKind.Playlists) {
        // The counter only grows, so each retarget gets a revision no earlier request can match; a
        // late refresh compares against it and leaves the newer target alone.
        val revision = ++nextRevision
        _membership.value = UnsavedTrackAddToRequest(
            id = revision,
            track = target,
            kind = ownerKind,
            savedTrackIds = _playlistIdsByKey.value[target.key].orEmpty(),
        )
    }

    /**
     * Membership writes carry their own revision. A late lookup may still publish its
     * playlist IDs under the track key, but it may update the visible sheet only when
     * the user has not retargeted since the lookup started.
     * The ID lookup is never executed inside `MutableStateFlow.update`, which may
     * recompute its transform under contention.
     */
    suspend fun refreshMembership(request: UnsavedTrackAddToRequest): List<Long> {
        // IDs already known when the sheet opened need no lookup and leave the pending flag
        // untouched.
        if (request.savedTrackIds.isNotEmpty()) return request.savedTrackIds
        _membership.update { state ->
            if (state?.id == request.id) state.copy(saving = true) else state
        }
        // The lookup runs between the two updates, outside any transform, so a retried update
        // never repeats it.
        val ids = fetchPlaylistIds(request.track)
        _membership.update { state ->
            when {
                // The user retargeted or closed the sheet meanwhile; the newer state wins even
                // though the IDs may still be cached by key.
                state == null || state.id != request.id -> state
                // An empty result closes the sheet rather than showing a target with no playlists.
                ids.isEmpty() -> null
                else -> state.copy(savedTrackIds = ids, saving = false)
            }
        }
        return ids
    }

    fun clearMembership() {
        _membership.value = null
    }

    fun addCandidate(track: TrackHit) {
        val source = track.trackSource ?: return
        _candidates.update { it + (sourceKey(source) to track) }
    }

    /**
     * Resolves playlist membership for one track key. Concurrent requests for the same
     * key share one lazily started lookup in the store's scope, so cancelling one caller
     * does not cancel it for the others. An empty result is dropped from the pending
     * lookups so that a later request retries.
     */
    private suspend fun fetchPlaylistIds(target: TrackHit): List<Long> {
        // A cached result short-circuits before any lookup is created or shared.
        _playlistIdsByKey.value[target.key]?.let { return it }
        while (true) {
            val current = pendingLookups.value
            // Another caller already registered a lookup for this key; join it instead of starting
            // a second one.
            if (target.key in current) break
            // Started lazily so a loser of the compare-and-set never runs; it stays unstarted and
            // is discarded.
            val started = scope.async(start = CoroutineStart.LAZY) { loadPlaylistIds(target) }
            // If the map changed since it was read, loop and read again; only the winning deferred
            // is stored.
            if (pendingLookups.compareAndSet(current, current + (target.key to started))) break
        }
        val ids = pendingLookups.value.getValue(target.key).await()
        // Only empty results leave the pending map, so a later request retries; non-empty ones are
        // served from the cache on the next call.
        if (ids.isEmpty()) pendingLookups.update { it - target.key }
        return ids
    }

    private suspend fun loadPlaylistIds(target: TrackHit): List<Long> {
        val loaded = try {
            idLoader(target)
        } catch (exception: CancellationException) {
            throw exception
        } catch (error: Exception) {
            emptyList()
        }
        // Only non-empty results are cached, keeping firstPlaylistIdByKey free of empty lists.
        if (loaded.isNotEmpty()) {
            _playlistIdsByKey.update { current -> current + (target.key to loaded) }
        }
        feedbackSink?.submit(
            if (loaded.isNotEmpty()) FeedbackMessage(
                id = "platform-saved-${target.key}",
                text = "Saved from ${target.platformLabel}",
                sticky = false,
                autoDismiss = true,
                intent = FeedbackIntent.Success,
                icon = FeedbackIcon.Courier,
            ) else FeedbackMessage(
                id = "platform-save-failed-${target.key}",
                text = "Could not save from ${target.platformLabel}",
                sticky = false,
                autoDismiss = true,
                intent = FeedbackIntent.Error,
            ),
        )
        return loaded
    }

    private class FirstIdFlow(
        private val source: Flow<Map<String, List<Long>>>,
    ) : Flow<Map<String, Long>> {
        override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Map<String, Long>>) {
            source.collect(
                kotlinx.coroutines.flow.FlowCollector { byKey ->
                    collector.emit(LinkedHashMap<String, Long>(byKey.size).apply {
                        // Safe to call first() because only non-empty lists are ever stored in the
                        // source map.
                        byKey.forEach { (key, ids) -> put(key, ids.first()) }
                    })
                },
            )
        }
    }
}
