package com.velnoro.p3.ui.shell.search

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.dp
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.platform.search.SearchResult
import com.velnoro.p3.ui.designsystem.components.LocalDialogFlag
import com.velnoro.p3.ui.screens.preview.PreviewViewModel
import com.velnoro.p3.ui.screens.preview.SearchState
import com.velnoro.p3.ui.screens.preview.TrackSource2
import com.velnoro.app.ui.shell.dialogs.CreateListDialogHost
import com.velnoro.app.ui.shell.dialogs.CreateListRequest
import com.velnoro.app.ui.shell.dialogs.DialogStateLocal
import com.velnoro.app.ui.shell.dialogs.MergeSourceSelection
import com.velnoro.app.ui.shell.library.publishLibraryMembershipOutline
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow

private val OverlayWidth = 700.dp

// Search overlay: holds the query, previews it after a short debounce and hosts the
// create-list dialog for the selected or pending result.
@Composable
fun SearchEverywhereOverlay(
    initialQuery: String,
    onDismiss: () -> Unit,
    previewViewModel: PreviewViewModel? = null,
    tags: List<Tag> = emptyList(),
    isTagEnabled: suspend (SearchResult, Tag) -> Boolean = { _, _ -> false },
    isTagVisible: suspend (SearchResult, Tag) -> Boolean = { _, _ -> false },
    namesProvider: suspend (SearchResult) -> Set<String> = { emptySet() },
    sourceFlow: StateFlow<TrackSource2>? = null,
    onClear: (() -> Unit)? = null,
    onStop: (() -> Unit)? = null,
    mergeSelection: MergeSourceSelection? = null
) {
    var query by remember { mutableStateOf(initialQuery) }
    // Keyed on query, so every edit creates a fresh ScrollState and the results list starts again
    // at the top.
    val scrollState = remember(query) { ScrollState(0) }
    // Without a view model the state stays Idle through a remembered holder, so the composable
    // still gets a stable State to read.
    val searchState by (previewViewModel?.playerState?.collectAsState()
        ?: remember { mutableStateOf<SearchState>(SearchState.Idle) })
    val source by (sourceFlow?.collectAsState()
        ?: remember { mutableStateOf<TrackSource2>(TrackSource2.NoSource) })
    var selectedResult by remember { mutableStateOf<SearchResult?>(null) }
    val rowAnchorRect = remember { mutableStateOf<IntRect?>(null) }
    val popoverRequest = remember { mutableStateOf<CreateListRequest?>(null) }
    val pendingResult = remember { mutableStateOf<SearchResult?>(null) }
    // An explicit selection wins over the pending result; the pending one is used only while
    // nothing is selected.
    val effectiveSelectedResult = selectedResult ?: pendingResult.value
    // Membership is published only when the result id parses as a Long; a missing result or a
    // non-numeric id publishes an empty set.
    val membership = effectiveSelectedResult?.id?.toLongOrNull()?.let(::setOf).orEmpty()
    publishLibraryMembershipOutline("search-everywhere", membership)
    // An explicit mergeSelection takes priority over the one from DialogStateLocal.
    val mergeSelectionState = mergeSelection ?: DialogStateLocal.current
    val scope = rememberCoroutineScope()
    LaunchedEffect(query, previewViewModel) {
        val vm = previewViewModel ?: return@LaunchedEffect
        // A blank query stops playback at once, with no debounce, so clearing the field silences
        // the preview immediately.
        if (query.isBlank()) {
            vm.stopPlayback()
            return@LaunchedEffect
        }
        // Debounce: each query change restarts this effect and cancels the pending delay, so only
        // a query left unchanged for 400 ms reaches playPreview.
        delay(400)
        vm.playPreview(query)
    }
    // Everything inside the overlay sees LocalDialogFlag as true.
    CompositionLocalProvider(LocalDialogFlag provides true) {
        SearchEverywhereOverlay(
            source = source,
            query = query,
            onQueryChange = { query = it },
            scrollState = scrollState,
            searchState = searchState,
            previewViewModel = previewViewModel,
            selectedResult = selectedResult,
            onSelectedResultChange = { selectedResult = it },
            effectiveSelectedResult = effectiveSelectedResult,
            pendingResult = pendingResult,
            rowAnchorRect = rowAnchorRect,
            popoverRequest = popoverRequest,
            tags = tags,
            namesProvider = namesProvider,
            isTagEnabled = isTagEnabled,
            isTagVisible = isTagVisible,
            onClear = onClear,
            onStop = onStop,
            mergeSelection = mergeSelectionState,
            onDismiss = onDismiss
        )
    }
    // The dialog shows only when a request exists and a merge controller is present; with no
    // controller a request is ignored.
    popoverRequest.value?.let { request ->
        mergeSelectionState?.let { controller ->
            CreateListDialogHost(
                request = request,
                manager = controller.manager,
                onClose = { popoverRequest.value = null },
                onCreated = { outcome ->
                    openSearchResult(scope, pendingResult, isTagEnabled, outcome)
                }
            )
        }
    }
}
