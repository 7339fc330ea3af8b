package com.velnoro.app.ui.shell.library

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import com.velnoro.app.PlayerViewModel
import com.velnoro.app.ui.screens.tracks.TrackListViewModel
import com.velnoro.p3.data.graph.flowfield.FlowFieldData
import com.velnoro.p3.domain.core.TagRepository
import com.velnoro.p3.domain.graph.flowfield.FlowFieldController
import com.velnoro.p3.domain.graph.flowfield.FlowFieldSource
import com.velnoro.p3.domain.graph.flowfield.FlowFieldVisualParams
import com.velnoro.p3.ui.designsystem.components.TangleSegmentedControl
import com.velnoro.p3.ui.designsystem.components.TangleSegmentedControlAppearance
import com.velnoro.p3.ui.screens.tracks.sidebar.SourceListViewModel
import com.velnoro.planner.ui.screens.graph.GraphViewModel
import com.velnoro.playback.ui.screens.tracks.table.rememberLibraryPlaybackSnapshot
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/**
 * The library as its map ([LibraryGraphView] over the library's [FlowFieldController]): a click on
 * a track selects it, as a click in the table does, and a click on the selected track plays or
 * pauses it. [onBack] returns to the table. The sidebar's row is the [graph]'s selection (through
 * [sidebar]), and the tracks of the filter it resolves stand out on the map.
 */
@Composable
fun LibraryGraphHost(
    viewModel: TrackListViewModel,
    playerViewModel: PlayerViewModel?,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    controller: FlowFieldController = koinInject(),
    data: FlowFieldData = koinInject(),
    source: FlowFieldSource = koinInject(),
    library: TagRepository = koinInject(),
    graph: GraphViewModel = koinInject(),
    sidebar: SourceListViewModel = koinInject(),
    libraryState: LibraryStateHolder = koinInject(),
) {
    val scopeKey = libraryState.state.collectAsState().value.selectedScopeItemId
    LaunchedEffect(scopeKey) { sidebar.selectSidebarRow(scopeKey) }
    val graphState by graph.uiState.collectAsState()
    val scopeTrackIds = remember(graphState.filteredTracks) { graphState.filteredTracks.mapTo(HashSet()) { it.id.toString() } }
    val selected by viewModel.getSelectedTrackIds().collectAsState()
    val playback = playerViewModel?.let { rememberLibraryPlaybackSnapshot(it) }
    val playingId = playback?.trackId
    val scope = rememberCoroutineScope()
    LibraryGraphView(
        artifactFlow = controller.artifactState,
        computationStateFlow = controller.statusState,
        onRetry = controller::retry,
        data = data,
        source = source,
        visualParams = remember { FlowFieldVisualParams() },
        scopeTrackIds = scopeTrackIds,
        scopeTrackIdsKey = scopeKey.takeUnless { graphState.isLoading },
        scopeKey = scopeKey,
        selectedTrackId = selected.singleOrNull()?.toString(),
        playbackTrackId = playingId?.toString(),
        isPlaybackPlaying = playback?.isPlaying == true,
        queueTrackIds = emptyList(),
        focusLabels = false,
        onPlay = { id ->
            val trackId = id.toLongOrNull()
            when {
                trackId == null || playerViewModel == null -> Unit
                // The current track resumes where it paused.
                trackId == playingId -> playerViewModel.togglePlayPause()
                else -> scope.launch { library.getTrackById(trackId)?.takeIf { it.canPlay }?.let { playerViewModel.playTrack(it) } }
            }
        },
        onPause = { id -> if (id.toLongOrNull() == playingId) playerViewModel?.togglePlayPause() },
        onHover = {},
        onSelect = { id -> viewModel.selectTrackIds(setOfNotNull(id?.toLongOrNull())) },
        onOpen = onBack,
        isLive = true,
        loadingContentDescription = "No tracks to show",
        modifier = modifier,
    )
}

/**
 * The sidebar's row [key] as the graph's selection: "source:X" is the source X; a source's list
 * ("source-child:tag:K", "source-child:playlist:K") is the list K of its source; a folder's row
 * keeps its key (the view model leaves it to its pending filter). Any other row is the whole library.
 */
internal fun SourceListViewModel.selectSidebarRow(key: String) {
    val child = key.removePrefix("source-child:")
    val list = child.removePrefix("tag:").removePrefix("playlist:")
    when {
        key == "source:all" -> setQuery(null)
        key.startsWith("source:") -> setQuery(key.removePrefix("source:"))
        key.startsWith("source-child:folder:") -> setQueryAndSecondary(child.removePrefix("folder:").substringBefore(':'), key)
        list != child -> setQueryAndSecondary(list.substringBefore(':'), list)
        else -> setQuery(null)
    }
}

/** The library's switch between its table and its map. */
@Composable
fun LibraryVisualizationSwitch(
    visualization: LibraryVisualization,
    onVisualizationChange: (LibraryVisualization) -> Unit,
    modifier: Modifier = Modifier,
) {
    TangleSegmentedControl(
        segments = LibraryVisualization.entries,
        selected = visualization,
        onSelect = onVisualizationChange,
        label = { it.name },
        modifier = modifier,
        testTag = { "library-visualization-${it.name.lowercase()}" },
        appearance = TangleSegmentedControlAppearance.Inline,
    )
}
