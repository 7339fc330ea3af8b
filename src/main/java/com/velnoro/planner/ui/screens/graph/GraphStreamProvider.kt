package com.velnoro.planner.ui.screens.graph

import com.velnoro.p3.domain.core.TagRepository
import com.velnoro.p3.domain.filtering.FilterNode
import com.velnoro.p3.logging.AppLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder

/**
 * Desktop implementation of GraphController that hands filter changes to the
 * graph data stream service and publishes the resulting count and UI state.
 */
class GraphStreamProvider(
    tagRepository: TagRepository,
    private val source: AppLogger = AppLogger.shared(),
) : GraphController {

    /**
     * SupervisorJob keeps one failed filter update from cancelling the scope, so later setFilter
     * calls still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Serializes filter updates so two launches never interleave their state writes or start the
     * server twice.
     */
    private val mutex = Mutex()
    private val json = Json { configureJson(this) }
    private val socket = GraphDataStreamService(tagRepository)

    /**
     * Null until the first successful startServer call; after that the stored value is reused, so
     * the server starts at most once.
     */
    private val mutableProgress = MutableStateFlow<Int?>(null)
    private val progress = mutableProgress.asStateFlow()

    private val mutableState = MutableStateFlow<GraphUiState>(GraphUiState.LoadingState)
    private val state = mutableState.asStateFlow()

    override fun observeCount(): StateFlow<Int?> = progress

    override fun setFilter(filter: FilterNode?) {
        scope.launch {
            mutex.withLock {
                // Each update first sets LoadingState and then moves to StreamingState or
                // ErrorState when the work below finishes.
                mutableState.value = GraphUiState.LoadingState
                try {
                    socket.updateFilter(filter)

                    // A value obtained earlier is kept; the service is only asked when none is known yet.
                    val port = mutableProgress.value ?: socket.startServer()
                    mutableProgress.value = port

                    // Streaming always restarts at 0f after a filter change.
                    mutableState.value = GraphUiState.Streaming(0f)

                } catch (e: Exception) {
                    // Any failure in updateFilter or startServer lands here; the stored value is
                    // left unchanged, so a failed start is retried on the next call.
                    source.error("DesktopGraphStreamProvider", "WebSocket failed: ${e.message}", e)
                    mutableState.value = GraphUiState.Error(e.message ?: "Unknown error")
                }
            }
        }
    }

    /**
     * ignoreUnknownKeys lets payloads with extra fields decode; encodeDefaults writes
     * default-valued fields out.
     */
    private fun configureJson(jsonDsl: JsonBuilder) {
        jsonDsl.apply {
            ignoreUnknownKeys = true
            encodeDefaults = true
        }
    }
}
