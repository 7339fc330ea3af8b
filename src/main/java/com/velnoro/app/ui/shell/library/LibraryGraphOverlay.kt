/*
 * Shows the library's graph map over the track list, and composes it only after the overlay has
 * been visible at least once. LibraryGraphOverlay gathers busy, selection, search, filter,
 * playback and queue state, then takes its artifact, status and retry sources from the sound
 * graph's audio when that arrangement is chosen, or from the flow field controller otherwise. It
 * hands all of this to LibraryGraphView. Taps on the graph come back through selectTrack,
 * onPlayTrack and onPauseTrack. In compact chrome these pass the id to the shell's open callback;
 * otherwise they act on the navigator and the playback services. graphContent draws the
 * arrangement switch and the sound map overlays inside the view's box.
 */
package com.velnoro.app.ui.shell.library

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.velnoro.p3.data.graph.flowfield.FlowFieldData
import com.velnoro.p3.domain.graph.flowfield.FlowFieldArtifact
import com.velnoro.p3.domain.graph.flowfield.FlowFieldController
import com.velnoro.p3.domain.graph.flowfield.FlowFieldSource
import com.velnoro.p3.domain.graph.flowfield.FlowFieldVisualParams
import com.velnoro.p3.domain.sound.AnalysisProgress
import com.velnoro.p3.domain.sound.GraphArrangement
import com.velnoro.p3.logging.AppLogger
import com.velnoro.p3.platform.features.FeatureFlags
import com.velnoro.p3.ui.busy.BusyState
import com.velnoro.app.ui.screens.tracks.ScopeTrackIds
import com.velnoro.app.ui.screens.tracks.TrackListViewModel
import com.velnoro.app.ui.screens.tracks.TracksScreenDependencies
import com.velnoro.playback.ui.screens.tracks.table.LibraryPlaybackSnapshot
import com.velnoro.playback.ui.screens.tracks.table.rememberLibraryPlaybackSnapshot
import com.velnoro.mobile.ui.shell.host.ShellChromeLocals.LocalChrome
import com.velnoro.mobile.ui.shell.host.LocalOnBack
import com.velnoro.mobile.ui.shell.host.LocalOnOpen
import com.velnoro.mobile.ui.shell.host.ShellChrome
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import org.koin.mp.KoinPlatform

/**
 * The controller, data and source factories are called only after the overlay has been visible
 * once, so a graph that is never shown never invokes them.
 */
@Composable
@Suppress("LongParameterList")
fun LibraryGraphOverlay(
    deps: TracksScreenDependencies,
    flowController: () -> FlowFieldController,
    flowData: () -> FlowFieldData,
    flowSource: () -> FlowFieldSource,
    params: FlowFieldVisualParams,
    wantVisible: Boolean,
    onRetry: () -> Unit,
    busy: BusyState,
    trackId: String,
    query: String,
    sound: SoundDependencies?,
    modifier: Modifier = Modifier,
) {
    val busyState by busy.state.collectAsState()
    // A busy state hides the graph even when it is wanted: wantVisible true with busy true gives
    // visibleNow false.
    val visibleNow = wantVisible && !busyState
    val tracksNavigator = deps.tracksNavigator
    val scope = rememberCoroutineScope()
    val chrome = LocalChrome.current
    val compact = chrome == ShellChrome.Compact
    val open = LocalOnOpen.current
    val back = LocalOnBack.current
    // Nothing in this composable resets this flag. Once the graph has been shown, it stays
    // composed and only its isLive flag follows visibility.
    var hasEverShownGraph by remember { mutableStateOf(false) }

    // The flag is set inside the effect, so the composition in which visibleNow first turns true
    // still sees false and returns early. The graph appears on the recomposition that follows.
    LaunchedEffect(visibleNow) {
        if (visibleNow) {
            hasEverShownGraph = true
        }
        getLogger().debug("LibraryGraphOverlay") {
            "overlay visible=$visibleNow hasEverShownGraph=$hasEverShownGraph"
        }
    }
    if (!hasEverShownGraph) {
        getLogger().debug("LibraryGraphOverlay") { skippedMessage(wantVisible) }
        return
    }

    val controller = flowController()
    val data = flowData()
    val source = flowSource()
    // Detail state is collected only while the overlay is visible. When hidden, EMPTY leaves the
    // selected set empty.
    val tracksDetail = if (visibleNow) {
        tracksNavigator.detailState.collectAsState().value
    } else {
        ScopeTrackIds.EMPTY
    }
    val detailIds = tracksDetail.ids
    // The set is rebuilt only when detailIds changes. For example, ids [12, 7] give {"12", "7"}.
    val selected = remember(detailIds) { detailIds.mapTo(HashSet(detailIds.size)) { it.toString() } }
    val selection by tracksNavigator.getSelectedTrackIds().collectAsState()
    // distinctUntilChanged keeps list-state emissions that do not flip the blank check from
    // causing a recomposition.
    val hasSearch by remember(tracksNavigator) {
        tracksNavigator.sourceListState.map { it.searchQuery.isNotBlank() }.distinctUntilChanged()
    }.collectAsState(initial = false)
    // A filter counts only when it is both active and dirty.
    val hasFilter by remember(tracksNavigator) {
        tracksNavigator.searchState
            .map { it.hasActiveFilters && it.isFilterDirty }
            .distinctUntilChanged()
    }.collectAsState(initial = false)
    val selectedTrackIds = rememberSelectedTrackIds(tracksNavigator)
    // True when there is a search, an active filter, or the current trackId is among the selected
    // ids. orNoResults uses it to build the loading description.
    val active = hasSearch || hasFilter || selectedTrackIds.contains(trackId)
    // Non-null only when exactly one track is selected. Zero or two selections give null, which
    // makes the related-track flow below fall back to an empty flow.
    val selectedTrackId = selection.singleOrNull()?.toString()
    val playbackSnapshot = rememberLibraryPlaybackSnapshot(deps.appServices)
    val canToggle = playbackSnapshot.canToggleInPlace

    // Compares only against the snapshot's track id; it does not check whether playback is
    // running.
    val isPlaying: (Long) -> Boolean = { playbackMatches(playbackSnapshot, it) }
    deps.playbackQueue.queue.collectAsState()
    val queue by deps.playbackQueue.queue.collectAsState()

    // Queue preloading is switched off, so the upcoming list always stays empty.
    val preloadQueue = false
    val upcomingTrackIdStrings = remember(preloadQueue, queue) {
        queue?.takeIf { preloadQueue }?.upcomingTrackIds?.map { it.toString() }.orEmpty()
    }

    // Keyed on sound, so a new sound instance resets the arrangement to the editor's choice. It is
    // FlowField when there is no sound.
    val arrangementState = remember(sound) {
        mutableStateOf(sound?.editor?.arrangement ?: GraphArrangement.FlowField)
    }

    // Non-null only when sound exists and the SoundGraph arrangement is chosen.
    val activeSound = sound.takeIf {
        it != null && arrangementState.value == GraphArrangement.SoundGraph
    }

    // Only the sound graph in use plays, and only while the overlay is visible.
    LaunchedEffect(sound, activeSound, visibleNow) {
        sound?.audio?.setPlaying(activeSound != null && visibleNow)
    }

    // Rebuilt when sound or the single selection changes. With no sound, or an id that does not
    // parse as a Long, this is a fixed empty flow.
    val relatedTrackFlow = remember(sound, selectedTrackId) {
        val id = selectedTrackId?.toLongOrNull()
        if (sound != null && id != null) {
            sound.library.trackFlowFor(id)
        } else {
            MutableStateFlow(emptyList<Long>())
        }
    }
    val relatedTrackIds = relatedTrackFlow.collectAsState(initial = emptyList()).value.map { it.toString() }

    val analysisFlow = sound?.library?.analysisState
    val analysis = analysisFlow?.collectAsState()?.value
    // These three sources switch together. With an active sound, artifact, status and retry all
    // come from its audio; otherwise they all come from the controller.
    val artifactFlow = activeSound?.audio?.artifactState ?: controller.artifactState
    val statusFlow = activeSound?.audio?.statusState ?: controller.statusState
    val onGraphRetry = activeSound?.audio?.let { it::rebuild } ?: controller::retry
    val arrangement = if (activeSound != null) GraphArrangement.SoundGraph else GraphArrangement.FlowField
    val hasSoundGraph = activeSound != null
    // The legend is shown only while the sound graph is active and its analysis progress is known.
    val legend: (@Composable BoxScope.() -> Unit)? =
        if (activeSound != null && analysis != null) {
            { SoundMapNotReady(analysis) }
        } else {
            null
        }

    val sourceLabel = tracksDetail.scopeKey
    val playbackTrackId = playbackSnapshot.trackId?.toString()
    // Counts as playing only when playback is running and can be toggled in place.
    val isPlayingNow = playbackSnapshot.isPlaying && playbackSnapshot.canToggleInPlace
    val focusEnabled = graphLabelFocusEnabled()
    val onOpenTrack: ((String) -> Unit)? =
        if (compact) {
            { id: String -> invokeCallbacks(open, back, id) }
        } else {
            null
        }
    val emptyMessage = orNoResults(active, query)

    // isLive follows visibleNow, so a hidden overlay keeps the view composed but inactive.
    // renderKey changes whenever the arrangement flips.
    LibraryGraphView(
        artifactFlow,
        statusFlow,
        onGraphRetry,
        data,
        source,
        params,
        selected,
        sourceLabel,
        trackId,
        selectedTrackId,
        playbackTrackId,
        isPlayingNow,
        upcomingTrackIdStrings,
        focusEnabled,
        onSelect = { id: String? -> selectTrack(tracksNavigator, compact, open, id) },
        onPlay = { id: String -> onPlayTrack(compact, open, playbackSnapshot, canToggle, isPlaying, deps, scope, id) },
        onPause = { id: String -> onPauseTrack(compact, open, playbackSnapshot, canToggle, isPlaying, deps, id) },
        onHover = {},
        onOpen = onRetry,
        isLive = visibleNow,
        loadingContentDescription = emptyMessage,
        modifier = modifier,
        renderKey = arrangement,
        similarTrackIds = relatedTrackIds,
        hideDimensions = hasSoundGraph,
        loadingContent = legend,
    ) { artifact: FlowFieldArtifact? ->
        graphContent(sound, arrangementState, activeSound, analysis, selected, artifact)
    }
}

/** The selected tracks' ids, as the map names its tracks. */
@Composable
fun rememberSelectedTrackIds(tracks: TrackListViewModel): Set<String> {
    val ids by tracks.getSelectedTrackIds().collectAsState()
    // Keyed on the collected set, so a new string set is built only when the selection emits a
    // different value.
    return remember(ids) { ids.mapTo(HashSet()) { it.toString() } }
}

/**
 * The flag flow is looked up once per composition lifetime. If Koin is not started or the lookup
 * throws, a constant false flow stands in.
 */
@Composable
private fun graphLabelFocusEnabled(): Boolean =
    remember {
        val koin = KoinPlatform.getKoinOrNull()
        if (koin != null) {
            runCatching { koin.get<FeatureFlags>().graphLabelFocus }.getOrNull()
                ?: MutableStateFlow(false)
        } else {
            MutableStateFlow(false)
        }
    }.collectAsState().value

/**
 * Replaces the whole selection with the parsed id. A null or non-numeric id, such as "abc", clears
 * the selection. In compact chrome the raw id is also forwarded.
 */
private fun selectTrack(
    tracksNavigator: TrackListViewModel,
    compact: Boolean,
    onSelected: ((String) -> Unit)?,
    trackId: String?,
) {
    tracksNavigator.selectTrackIds(trackId?.toLongOrNull().filterNotNullSet())
    if (compact && trackId != null && onSelected != null) {
        onSelected(trackId)
    }
}

/**
 * Updates the local state first, so the switch redraws, then hands the choice to the editor.
 */
private fun onArrangementChanged(
    sound: SoundDependencies,
    state: MutableState<GraphArrangement>,
    arrangement: GraphArrangement,
) {
    state.value = arrangement
    sound.editor.setArrangement(arrangement)
}

/**
 * Compact chrome only forwards the id. Otherwise a non-numeric id is ignored. If the snapshot
 * holds 42 and canToggle is true, tapping 42 toggles play/pause, while tapping 43 loads track 43
 * from the repository in scope and plays it if canPlay allows.
 */
private fun onPlayTrack(
    compact: Boolean,
    onPlayLocal: ((String) -> Unit)?,
    snapshot: LibraryPlaybackSnapshot,
    canToggle: Boolean,
    isPlayingById: (Long) -> Boolean,
    deps: TracksScreenDependencies,
    scope: CoroutineScope,
    trackId: String,
) {
    getLogger().debug("LibraryGraphOverlay") {
        playTrackMessage(trackId, snapshot, canToggle)
    }
    if (compact) {
        onPlayLocal?.invoke(trackId)
        return
    }

    val id = trackId.toLongOrNull() ?: return
    if (isPlayingById(id) && canToggle) {
        getLogger().debug("LibraryGraphOverlay") { graphPlayMessage(id) }
        deps.appServices.togglePlayPause()
        return
    }

    scope.launch {
        val track = deps.libraryRepository.getTrackById(id)
        if (track != null && track.canPlay()) {
            getLogger().debug("LibraryGraphOverlay") { "Graph play -> play(track) trackId=$id" }
            deps.appServices.playTrack(track)
        } else {
            getLogger().debug("LibraryGraphOverlay") {
                "Graph play ignored: trackId=$id found=${track != null} canPlay=${track?.canPlay()}"
            }
        }
    }
}

/**
 * Toggles only when the tapped id matches the snapshot's track and toggling is allowed. Any other
 * id is just logged.
 */
private fun onPauseTrack(
    compact: Boolean,
    onPauseLocal: ((String) -> Unit)?,
    snapshot: LibraryPlaybackSnapshot,
    canToggle: Boolean,
    isPlayingById: (Long) -> Boolean,
    deps: TracksScreenDependencies,
    trackId: String,
) {
    getLogger().debug("LibraryGraphOverlay") {
        pauseTrackMessage(trackId, snapshot, canToggle)
    }
    if (compact) {
        onPauseLocal?.invoke(trackId)
        return
    }

    val id = trackId.toLongOrNull() ?: return
    if (isPlayingById(id) && canToggle) {
        deps.appServices.togglePlayPause()
    } else {
        getLogger().debug("LibraryGraphOverlay") { pauseIgnoredMessage(id) }
    }
}

/**
 * The switch is shown whenever sound exists. The overlays appear only while the sound graph is
 * active and analysis is known, and they get the audio's rebuild as their retry.
 */
@Composable
@Suppress("LongParameterList")
private fun BoxScope.graphContent(
    sound: SoundDependencies?,
    arrangementState: MutableState<GraphArrangement>,
    activeSound: SoundDependencies?,
    analysis: AnalysisProgress?,
    selectedIds: Set<String>,
    artifact: FlowFieldArtifact?,
) {
    if (sound != null) {
        val arrangement = arrangementState.value
        GraphArrangementSwitch(arrangement) { onArrangementChanged(sound, arrangementState, it) }
    }
    if (activeSound != null && analysis != null) {
        val audio = activeSound.audio
        SoundMapOverlays(artifact, analysis, selectedIds, audio::rebuild)
    }
}

private fun skippedMessage(visible: Boolean): String =
    "overlay skipped: graph never shown yet (visible=$visible)"

private fun getLogger(): AppLogger = AppLogger.instance

private fun playTrackMessage(
    trackId: String,
    snapshot: LibraryPlaybackSnapshot,
    canToggle: Boolean,
) = "onPlayTrack trackId=$trackId snapshotTrackId=${snapshot.trackId} canToggle=$canToggle"

private fun graphPlayMessage(trackId: Long) =
    "Graph play -> onPlayPause (same target) trackId=$trackId"

private fun pauseTrackMessage(
    trackId: String,
    snapshot: LibraryPlaybackSnapshot,
    canToggle: Boolean,
) = "onPauseTrack trackId=$trackId snapshotTrackId=${snapshot.trackId} canToggle=$canToggle"

private fun pauseIgnoredMessage(trackId: Long) =
    "Graph pause ignored: trackId=$trackId"

/**
 * Returns false when the snapshot has no current track.
 */
private fun playbackMatches(
    snapshot: LibraryPlaybackSnapshot,
    trackId: Long,
): Boolean {
    val snapshotId = snapshot.trackId ?: return false
    return trackId == snapshotId
}

/**
 * Null gives an empty set; any value gives a one-element set.
 */
private fun Long?.filterNotNullSet(): Set<Long> =
    this?.let { setOf(it) }.orEmpty()

/**
 * Calls the value callback first, then the done callback; either one may be absent.
 */
private fun invokeCallbacks(
    onValue: ((String) -> Unit)?,
    onDone: (() -> Unit)?,
    value: String,
) {
    onValue?.invoke(value)
    onDone?.invoke()
}
