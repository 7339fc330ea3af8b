package com.velnoro.p3.playback.queue

import com.velnoro.app.PlayerViewModel
import com.velnoro.p3.data.preferences.PreferenceFile
import com.velnoro.p3.domain.core.TagRepository
import com.velnoro.p3.domain.core.Track2
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Plays a list of tracks one after the other through [playerViewModel]: the queue starts at a
 * track, moves on when the player reports the track's end (or, with "Skip samples", a service's
 * short preview), goes back and forth on request, and ends when something else is played.
 * Track ids come in pages; tracks are loaded as the queue panel shows them.
 */
class PlaybackQueueController(
    private val playerViewModel: PlayerViewModel,
    tagRepository: TagRepository,
    private val playbackPreferences: PreferenceFile,
    private val scope: CoroutineScope,
    /** When the list under a queue changes, the track now at the current place starts playing. */
    private val autoPlayOnModifyEnabled: Flow<Boolean> = flowOf(false),
) {
    enum class Phase { Idle, Loading, Starting, Playing }

    internal val stateFlow = MutableStateFlow<PlaybackQueue?>(null)
    val queue: StateFlow<PlaybackQueue?> = stateFlow.asStateFlow()
    val state: StateFlow<PlaybackQueue?> get() = queue
    val isActive: StateFlow<Boolean> = stateFlow.map { it != null }.stateIn(scope, SharingStarted.Eagerly, false)

    /** Changes whenever the queue's loaded items or its current place change; the queue panel redraws on it. */
    private val revision = MutableStateFlow(0)
    val currentIndex: StateFlow<Int> = revision.asStateFlow()

    val skipSamples: StateFlow<Boolean> =
        MappedBooleanFlow(playbackPreferences.observe(SKIP_SAMPLES_KEY)).stateIn(scope, SharingStarted.Eagerly, false)

    internal val context: CoroutineContext = Dispatchers.IO
    internal val itemCache: MutableMap<Long, Track2> = ConcurrentHashMap()
    private val repositoryLoader = RepositoryTrackLoader(tagRepository)
    internal var trackLoader: TrackLoader = repositoryLoader
        private set

    @Volatile
    internal var generation: Int = 0
        private set

    @Volatile
    private var phase: Phase = Phase.Idle
    private var idSource: TrackIdSource? = null
    private var loadJob: Job? = null
    private var autoPlayOnModify = false

    init {
        scope.launch { autoPlayOnModifyEnabled.collect { autoPlayOnModify = it } }
        scope.launch {
            combine(
                playerViewModel.playbackState,
                playerViewModel.playbackController.playbackState,
                playerViewModel.embeddedState,
                playerViewModel.remoteBridge.state,
                playerViewModel.pendingPlayback,
            ) { _, _, _, _, _ -> }.collect { onObservation(currentObservation()) }
        }
    }

    /** Plays [track] as entry [index] of the list that [trackIds] gives, under [label]. */
    fun play(track: Track2, index: Int, label: String, trackIds: suspend () -> List<Long>) =
        begin(track, index, label, null, repositoryLoader, RunBlockLambda(trackIds))

    /** Like [play], with the tracks loaded by [loader] and the list known as [sourceKey]. */
    fun startQueue(
        startTrack: Track2,
        startIndex: Int,
        queueName: String,
        sourceKey: String?,
        loader: TrackLoader,
        knownTrackIds: suspend () -> List<Long>,
    ) = begin(startTrack, startIndex, queueName, sourceKey, loader, RunBlockLambda(knownTrackIds))

    fun next() {
        val current = stateFlow.value ?: return
        if (current.hasNext) playAt(current.currentIndex + 1)
    }

    fun previous() {
        val current = stateFlow.value ?: return
        if (current.hasPrevious) playAt(current.currentIndex - 1)
    }

    fun skipToNext() = next()

    fun skipToPrevious() = previous()

    /** Plays the queue's entry [index]. */
    fun playAt(index: Int) {
        val current = stateFlow.value ?: return
        if (index !in 0 until current.size) return
        val trackId = current.order.trackIdAt(index)
        // Loading first: until the track starts, what the player still plays says nothing about the queue.
        setPhase(Phase.Loading)
        stateFlow.value = current.copy(currentIndex = index, currentTrackId = trackId ?: current.currentTrackId)
        notifyChanged()
        loadJob?.cancel()
        loadJob = scope.launch { LoadTrackJob(trackId, this@PlaybackQueueController, index).invokeOnScope(this) }
    }

    /** The entry at [index] for the queue panel, or null while its track is not loaded. */
    fun itemAt(index: Int): PlaybackQueueItem? {
        val current = stateFlow.value ?: return null
        val track = current.order.trackIdAt(index)?.let(itemCache::get) ?: return null
        return PlaybackQueueItem(index, track.info.title, track.info.artists.joinToString(", ") { it.name }, index == current.currentIndex)
    }

    /** Loads the ids and tracks of the entries in [range] that are not loaded yet. */
    fun loadRange(range: IntRange) {
        scope.launch {
            fetchMissingPage(range)
            val order = stateFlow.value?.order ?: return@launch
            val missing = range.mapNotNull(order::trackIdAt).filterNot(itemCache::containsKey)
            if (missing.isEmpty()) return@launch
            itemCache.putAll(FetchItemMapLambda(this@PlaybackQueueController, missing).invokeOnScope(this))
            notifyChanged()
        }
    }

    fun setSkipSamples(skip: Boolean) {
        playbackPreferences[SKIP_SAMPLES_KEY] = skip.toString()
    }

    /** Ends the queue; the player goes on with what it plays. */
    fun end() {
        loadJob?.cancel()
        generation++
        idSource = null
        itemCache.clear()
        setPhase(Phase.Idle)
        stateFlow.value = null
        notifyChanged()
    }

    internal fun setPhase(next: Phase) {
        phase = next
    }

    internal suspend fun fetchMissingPage(range: IntRange) {
        val source = idSource ?: return
        val current = stateFlow.value ?: return
        for (page in current.order.missingPages(range)) {
            val ids = FetchPageLambda(source, page * current.order.pageSize, current.order).invokeOnScope(scope)
            stateFlow.update { it?.copy(order = it.order.withTracks(page, ids, it.currentIndex + 1)) }
        }
    }

    /** The track at the current place is loaded: it plays. */
    internal fun setCurrentItem(track: Track2) {
        itemCache[track.id] = track
        setPhase(Phase.Starting)
        playerViewModel.playTrack(track)
        notifyChanged()
        val expected = generation
        scope.launch { UpdateCurrentItemJob(track, expected, this@PlaybackQueueController, trackLoader).invokeOnScope(this) }
    }

    internal fun clearCurrentItem() {
        stateFlow.value?.currentTrackId?.let(itemCache::remove)
        notifyChanged()
    }

    /** A fresher copy of the current track (its sources resolved again) replaces the loaded one. */
    internal fun publishItem(track: Track2) {
        itemCache[track.id] = track
    }

    internal fun notifyChanged() {
        revision.update { it + 1 }
    }

    internal fun computeOrder(): QueueOrder? = stateFlow.value?.order

    /** Takes [order] for the queue; with auto-play on, a different track at the current place plays. */
    internal fun refreshQueue(order: QueueOrder?) {
        val current = stateFlow.value ?: return
        if (order == null || order == current.order) return
        val index = current.currentIndex.coerceAtMost(order.size - 1)
        if (index < 0) return end()
        stateFlow.value = current.copy(order = order, currentIndex = index)
        if (autoPlayOnModify && order.trackIdAt(index) != current.currentTrackId) playAt(index)
        notifyChanged()
    }

    private fun begin(
        track: Track2,
        index: Int,
        label: String,
        scopeItemId: String?,
        loader: TrackLoader,
        trackIds: RunBlockLambda,
    ) {
        loadJob?.cancel()
        generation++
        itemCache.clear()
        trackLoader = loader
        idSource = null
        setPhase(Phase.Loading)
        stateFlow.value = PlaybackQueue(label, QueueOrder.fromTrackIds(listOf(track.id)), 0, track.id, scopeItemId)
        setCurrentItem(track)
        val expected = generation
        loadJob = scope.launch {
            val ids = withContext(context) { trackIds.invokeOnScope(this) }
            if (expected != generation) return@launch
            // The list may no longer hold the track at that place: its first entry of the track counts then.
            val at = if (ids.getOrNull(index) == track.id) index else ids.indexOf(track.id)
            stateFlow.value = if (at >= 0) PlaybackQueue(label, ids, at, scopeItemId) else return@launch end()
            notifyChanged()
        }
    }

    /**
     * Read afresh rather than from the combined emission: the player publishes a track's state
     * before it drops the pending request, and the pending request read first never meets an
     * older state, so a track between the two never reads as nothing playing.
     */
    private suspend fun currentObservation(): PlayerObservation {
        val pending = playerViewModel.pendingPlayback.value
        return CombineStateLambda.combine(
            playerViewModel.playbackState.value,
            playerViewModel.playbackController.playbackState.value,
            playerViewModel.embeddedState.value,
            playerViewModel.remoteBridge.state.value,
            pending,
        )
    }

    private fun onObservation(observation: PlayerObservation) {
        val current = stateFlow.value ?: return
        when (signalFor(phase, current.currentTrackId, observation, skipSamples.value)) {
            QueueSignal.Started -> setPhase(Phase.Playing)
            QueueSignal.Advance -> if (current.hasNext) next() else end()
            QueueSignal.End -> end()
            QueueSignal.None -> Unit
        }
    }

    private companion object {
        const val SKIP_SAMPLES_KEY = "playback.skipSamples"
    }
}
