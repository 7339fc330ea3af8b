package com.velnoro.p3.domain.graph.flowfield

import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.TagKeys
import com.velnoro.p3.domain.core.Track2
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Keeps the library's map ([artifactState]) up to date: whenever the tracks or their lists change,
 * the map is laid out again ([FlowFieldPlacement]) and [statusState] tells how far that is. A
 * failure stops it until [retry].
 */
class FlowFieldController(
    private val tracks: Flow<List<Track2>>,
    private val lists: Flow<List<Tag>>,
    private val scope: CoroutineScope,
) {
    private val artifact = MutableStateFlow<FlowFieldArtifact?>(null)
    val artifactState: StateFlow<FlowFieldArtifact?> = artifact.asStateFlow()

    private val status = MutableStateFlow<FlowFieldComputationState>(FlowFieldComputationState.Idle)
    val statusState: StateFlow<FlowFieldComputationState> = status.asStateFlow()

    private val retries = MutableStateFlow(0)
    private var job: Job? = null

    init {
        start()
    }

    /** Lays the map out again; after a failure, starts reading the library again. */
    fun retry() {
        if (job?.isActive == true) retries.value++ else start()
    }

    private fun start() {
        status.value = FlowFieldComputationState.Computing
        job = scope.launch {
            try {
                combine(tracks, lists, retries) { t, l, retry -> membership(t, l) to retry }
                    .distinctUntilChanged()
                    // A change that arrives while a layout is under way waits for it.
                    .onEach { if (status.value is FlowFieldComputationState.Active) status.value = FlowFieldComputationState.Queued }
                    .conflate()
                    .collect { (input, _) ->
                        status.value = FlowFieldComputationState.Active(0, input.size)
                        artifact.value = withContext(Dispatchers.Default) { FlowFieldPlacement.place(input) }
                        if (status.value is FlowFieldComputationState.Active) status.value = FlowFieldComputationState.Ready
                    }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                status.value = FlowFieldComputationState.Failed(e.message ?: "The library could not be read")
            }
        }
    }

    /** Each track's id and the keys of its lists, for the lists that are in [lists]. */
    private fun membership(tracks: List<Track2>, lists: List<Tag>): List<Pair<String, List<String>>> {
        val known = lists.mapTo(HashSet(), TagKeys::keyOf)
        return tracks.map { track -> track.id.toString() to track.tags.map(TagKeys::keyOf).filter { it in known } }
    }
}
