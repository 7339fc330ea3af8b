package com.velnoro.app.ui.shell.library

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.velnoro.app.PlayerViewModel
import com.velnoro.app.ui.screens.tracks.ScopeTrackIds
import com.velnoro.app.ui.screens.tracks.TrackListViewModel
import com.velnoro.app.ui.screens.tracks.TracksScreenDependencies
import com.velnoro.p3.domain.sound.ArrangementHolder
import com.velnoro.p3.domain.sound.GraphAudioControl
import com.velnoro.p3.domain.sound.GraphPlaybackFlows
import com.velnoro.p3.ui.busy.BusyState
import com.velnoro.p3.data.graph.flowfield.FlowFieldData
import com.velnoro.p3.domain.core.TagRepository
import com.velnoro.p3.domain.graph.flowfield.FlowFieldController
import com.velnoro.p3.domain.graph.flowfield.FlowFieldSource
import com.velnoro.p3.domain.graph.flowfield.FlowFieldVisualParams
import com.velnoro.p3.ui.designsystem.components.TangleSegmentedControl
import com.velnoro.p3.ui.designsystem.components.TangleSegmentedControlAppearance
import com.velnoro.p3.ui.screens.tracks.sidebar.SourceListViewModel
import com.velnoro.planner.ui.screens.graph.GraphViewModel
import org.koin.compose.koinInject

/**
 * The library as its map ([LibraryGraphOverlay] over the library's [FlowFieldController], or over
 * the library's sound once the map is switched to By sound): a click on a track selects it, as a
 * click in the table does, and a click on the selected track plays or pauses it. [onBack] returns
 * to the table. The sidebar's row is the [graph]'s selection (through [sidebar]), and the tracks of
 * the filter it resolves stand out on the map.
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
    deps: TracksScreenDependencies = koinInject(),
    busy: BusyState = koinInject(),
    soundLibrary: GraphAudioControl = koinInject(),
    soundMap: GraphPlaybackFlows = koinInject(),
    arrangement: ArrangementHolder = koinInject(),
) {
    val scopeKey = libraryState.state.collectAsState().value.selectedScopeItemId
    LaunchedEffect(scopeKey) { sidebar.selectSidebarRow(scopeKey) }
    val graphState by graph.uiState.collectAsState()
    val scopeTrackIds = remember(graphState.filteredTracks) { graphState.filteredTracks.mapTo(HashSet()) { it.id.toString() } }
    // The tracks of the sidebar row's filter stand out, under the row's key once they are known.
    LaunchedEffect(scopeTrackIds, graphState.isLoading) {
        viewModel.detailState.value = ScopeTrackIds(scopeKey.takeUnless { graphState.isLoading }, graphState.filteredTracks.mapTo(HashSet()) { it.id })
    }
    LibraryGraphOverlay(
        deps = deps,
        flowController = { controller },
        flowData = { data },
        flowSource = { source },
        params = remember { FlowFieldVisualParams() },
        wantVisible = true,
        onRetry = onBack,
        busy = busy,
        trackId = scopeKey,
        query = "No tracks to show",
        sound = remember { SoundDependencies(soundLibrary, soundMap, arrangement) },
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
