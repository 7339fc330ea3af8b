package com.velnoro.p3.ui.jank

import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.sync.BackgroundSyncService
import com.velnoro.p3.platform.features.FeatureFlags
import com.velnoro.p3.platform.sync.SyncState
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

/**
 * The performance probe and its stress scenarios. While [syncing] is on, UiJankProbeHost times every
 * frame and UI-thread stall into [reporter] and logs them to perf/ui-jank.jsonl; a scenario
 * ([libraryId], from tangle.perf.scenario) runs once at the start: the stress sync syncs every
 * source at once, the stress writes reorder the largest playlists over and over, each recorded as
 * one report.
 */
class StressViewModel(
    private val sync: BackgroundSyncService,
    private val orderer: PlaylistOrderer,
) {
    private val options = readOptions()
    val reporter = JankRecorder()
    val libraryId: String? = options.scenario
    val isDebugFlavor: Boolean = FeatureFlags.isDebug()

    private val probe = MutableStateFlow(options.probe || options.scenario != null)
    val syncing: StateFlow<Boolean> = probe.asStateFlow()
    private val statusText = MutableStateFlow<String?>(null)
    val status: StateFlow<String?> = statusText.asStateFlow()

    fun setSyncing(on: Boolean) {
        probe.value = on
    }

    suspend fun runStressSync() = scenario("stress-sync") {
        sync.startSyncAll()
        // The sync states show Syncing once the sync starts; the scenario ends when none is left.
        kotlinx.coroutines.withTimeoutOrNull(5.seconds) { sync.syncStates().first { states -> states.values.any { it is SyncState.Syncing } } }
        sync.syncStates().first { states -> states.values.none { it is SyncState.Syncing } }
        "synced ${sync.syncStates().value.size} sources"
    }

    suspend fun runStressWrites() = scenario("stress-writes") {
        val playlists = orderer.collectTopPlaylists(5)
        val written = (1..10).sumOf { playlists.sumOf { orderer.persistOrder(it) } }
        "wrote $written positions in ${playlists.size} playlists"
    }

    private suspend fun scenario(label: String, run: suspend () -> String) {
        probe.value = true
        statusText.value = "Running $label…"
        reporter.beginReport(label)
        val mark = TimeSource.Monotonic.markNow()
        val summary = run()
        reporter.finishReport()?.let(::appendJankLog)
        statusText.value = "$label: $summary in ${mark.elapsedNow().inWholeMilliseconds} ms"
    }

    companion object {
        fun sampleInterval() = 100.milliseconds
        fun reportInterval() = 10.seconds
    }
}
