/*
 * Serves tag graph data to a local WebSocket client and reloads it whenever the filter changes.
 * startServer runs a Ktor CIO server on loopback, and each connection to /graph-stream goes
 * through handleSession, which replaces any older session and writes streamMessages into the
 * socket via StreamSender. streamMessages watches the filter version counter: for each version,
 * FilterCollector sends a loading message, launches loadTags, and sends tags and complete messages
 * only while that version is still current. updateFilter is the writer side: it cancels pending
 * loads, stores the normalized filter and bumps the version that drives the stream.
 */
package com.velnoro.planner.ui.screens.graph

import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.TagRepository
import com.velnoro.p3.domain.filtering.FilterNode
import com.velnoro.p3.domain.graph.NodeData
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.screens.graph.TagSnapshot
import com.velnoro.p3.ui.support.formatHexColor
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.routing.routing
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.Frame
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class GraphDataStreamService(
    private val repository: TagRepository,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
) {
    /**
     * Null until startServer runs; once set, later startServer calls just return the saved port.
     */
    private var server: EmbeddedServer<*, *>? = null
    private var port: Int = 0
    /**
     * Normalized filter for the next load; null loads every tag.
     */
    private val filterState = MutableStateFlow<FilterNode?>(null)
    /**
     * Bumped once per accepted filter change; messages carry the version they were built for, and
     * loads compare against it to drop stale results.
     */
    private val filterVersion = MutableStateFlow(0L)
    private val lock = Any()
    /**
     * Job of the one session allowed to stream; a newer session cancels it.
     */
    private var streamJob: Job? = null
    /**
     * Load running for the latest version, replaced each time FilterCollector sees a new one.
     */
    private var cancelJob: Job? = null
    private val activeJobs = mutableSetOf<Job>()

    // –– State ––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––

    @Volatile
    private var tags: List<Tag> = emptyList()

    /**
     * encodeDefaults writes StreamMessage properties even when they keep their default values.
     */
    private val json =
        Json {
            ignoreUnknownKeys = true
            encodeDefaults = true
        }

    // –– Public API ––––––––––––––––––––––––––––––––––––––––––––––––––––––––––

    fun updateFilter(filter: FilterNode?): Boolean {
        // Compared in normalized form, so an equivalent filter returns false and leaves running
        // loads alone.
        val normalized = GraphFilters.normalizeFilter(filter)
        if (filterState.value == normalized) return false
        // Loads are cancelled before the new filter and version are published, so an old-filter
        // load cannot finish after the switch.
        cancelJobs("Graph filter changed")
        filterState.value = normalized
        // Example: version 3 becomes 4; the collector starts a load tagged 4, and a load still
        // tagged 3 fails the version check before sending.
        filterVersion.value += 1
        return true
    }

    fun startServer(): Int {
        if (server != null) return port
        // Port 0 lets the OS pick a free port; the probe socket closes before the server binds it.
        port = findFreePort()

        server =
            embeddedServer(CIO, port = port, host = InetAddress.getLoopbackAddress().hostAddress) {
                install(WebSockets) {
                    pingPeriodMillis = 15.seconds.inWholeMilliseconds
                    timeoutMillis = 15.seconds.inWholeMilliseconds
                    // No frame size limit, since one tags message holds every node.
                    maxFrameSize = Long.MAX_VALUE
                    masking = false
                }
                routing {
                    webSocket("/graph-stream") { handleSession(this) }
                }
            }.start(wait = false)

        GraphFilters.defaultSource().info("GraphDataStreamService") { "Started on port $port" }
        return port
    }

    // –– Session ––––––––––––––––––––––––––––––––––––––––––––––––––––––––––

    private suspend fun handleSession(session: DefaultWebSocketServerSession) {
        val currentJob = currentCoroutineContext()[Job]
            ?: error("Graph stream session has no coroutine Job")

        synchronized(lock) {
            // A new connection cancels the previous session's job, which stops that session's
            // collection too.
            streamJob?.takeIf { it != currentJob }?.cancel(CancellationException("Replaced by a newer Graph stream session"))
            streamJob = currentJob
        }

        try {
            streamMessages().collect(StreamSender(session, this))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            GraphFilters.defaultSource().error("GraphDataStreamService", "Error: ${e.message}", e)
            val errorMsg =
                StreamMessage(
                    type = "error",
                    nodes = emptyList(),
                    links = emptyList(),
                    progress = 0f,
                    errorMessage = e.message,
                )
            session.send(Frame.Text(json.encodeToString(errorMsg)))
        } finally {
            synchronized(lock) {
                // Cleared only if no newer session has taken the slot meanwhile.
                if (streamJob == currentJob) streamJob = null
            }
        }
    }

    fun streamMessages(): Flow<StreamMessage> =
        channelFlow {
            // The StateFlow replays its current value, so a new session immediately gets a loading
            // message and a load for the current filter.
            filterVersion.collect(FilterCollector(this, this@GraphDataStreamService))
        }

    private suspend fun loadTags(filter: FilterNode?): TagSnapshot {
        currentCoroutineContext().ensureActive()
        GraphFilters.defaultSource().info("GraphDataStreamService") { "Loading... filter: $filter" }
        val tags =
            runOnDispatcher {
                val tagsResult =
                    if (filter != null) {
                        repository.getTagsForTracksMatchingFilter(filter)
                    } else {
                        repository.getAllTags(null)
                    }
                // A failed repository result becomes an empty list, so the client sees an empty
                // graph rather than an error.
                tagsResult.getOrNull() ?: emptyList()
            }

        GraphFilters.defaultSource().info("GraphDataStreamService") { "Loaded ${tags.size} tags (with filter: ${filter != null})" }

        // Each tag becomes an open node of the same color and size.
        val nodes =
            tags.map { tag ->
                NodeData(
                    id = GraphFilters.tagKey(tag),
                    title = tag.name,
                    color = DesignColors.DarkTheme.DarkPrimary.tone1.formatHexColor(),
                    type = "tag",
                    size = 8.0,
                    startOpen = true,
                )
            }

        return TagSnapshot(tags = tags, nodes = nodes)
    }

    // –– Helpers –––––––––––––––––––––––––––––––––––––––––––––––––––––––––––

    private fun findFreePort(): Int = ServerSocket(0).use { it.localPort }

    private fun cancelJobs(reason: String) {
        val cancellation = CancellationException(reason)
        synchronized(lock) {
            // The reason travels as a CancellationException, which the load's catch swallows
            // quietly.
            cancelJob?.cancel(cancellation).also { cancelJob = null }
            activeJobs.forEach { it.cancel(cancellation) }
            activeJobs.clear()
        }
    }

    private class FilterCollector(
        private val scope: ProducerScope<StreamMessage>,
        private val service: GraphDataStreamService,
    ) : FlowCollector<Long> {
        /**
         * Launches the load and returns, so new versions are still collected while tags load.
         */
        override suspend fun emit(value: Long) {
            scope.send(
                StreamMessage(
                    "loading",
                    nodes = emptyList(),
                    links = emptyList(),
                    progress = 0f,
                    filterVersion = value,
                ),
            )
            service.cancelJob?.cancel()
            // Read once before launching, so the load keeps this filter even if filterState
            // changes mid-load.
            val currentFilter = service.filterState.value
            service.cancelJob =
                scope.launch {
                    try {
                        val loaded = service.loadTags(currentFilter)
                        currentCoroutineContext().ensureActive()
                        // A newer version arrived during the load: drop the result without
                        // updating tags or sending.
                        if (value != service.filterVersion.value) return@launch

                        service.tags = loaded.tags
                        scope.send(
                            StreamMessage(
                                "tags",
                                nodes = loaded.nodes,
                                links = emptyList(),
                                progress = 1f,
                                filterVersion = value,
                            ),
                        )
                        currentCoroutineContext().ensureActive()
                        // Rechecked because the version can change while the tags message is being
                        // sent.
                        if (value == service.filterVersion.value) {
                            scope.send(
                                StreamMessage(
                                    type = "complete",
                                    nodes = emptyList(),
                                    links = emptyList(),
                                    progress = 1f,
                                    totalNodes = loaded.nodes.size,
                                    filterVersion = value,
                                ),
                            )
                        }
                    } catch (e: CancellationException) {
                        // A superseded or cancelled load just stops without sending anything.
                    }
                }
        }
    }

    private class StreamSender(
        private val session: DefaultWebSocketServerSession,
        private val service: GraphDataStreamService,
    ) : FlowCollector<StreamMessage> {
        override suspend fun emit(value: StreamMessage) {
            currentCoroutineContext().ensureActive()
            session.send(Frame.Text(service.json.encodeToString(value)))
            if (value.type == "tags") {
                GraphFilters.defaultSource().debug("GraphDataStreamService") { "Sent ${value.nodes.size} tags (no links)" }
            } else if (value.type == "complete") {
                GraphFilters.defaultSource().debug("GraphDataStreamService") { "Tag stream update complete" }
            }
        }
    }

    private suspend fun <T> runOnDispatcher(block: suspend () -> T): T =
        withContext(dispatcher) {
            // Checked on both sides of the block, so a load cancelled mid-block throws instead of
            // returning its result.
            ensureActive()
            val result = block()
            ensureActive()
            result
        }
}
