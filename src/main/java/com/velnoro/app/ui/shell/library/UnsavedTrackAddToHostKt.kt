/*
 * Shows a centred tag popover for the track ids held in the store's membership request, and can
 * turn that request into a create-list dialog. A launched effect turns the ids into tracks through
 * the library repository and submits a single or bulk selection to a remembered TagMenuController.
 * The popover then renders the controller's state. A tag tapped before any tracks are resolved is
 * held in pendingSelectTag and applied by the effect once the menu stops loading. Clearing the
 * store's membership removes the popover, and the dialog host is composed only when a merge source
 * selection is provided.
 */
package com.velnoro.app.ui.shell.library

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.unit.IntOffset
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.Track2
import com.velnoro.player.ui.components.MembershipPopoverFilter
import com.velnoro.player.ui.components.sourceIdsOf
import com.velnoro.player.ui.components.sourceIdsOfAll
import com.velnoro.p3.ui.menus.tagmenu.TagCategory
import com.velnoro.p3.ui.menus.tagmenu.TagMenuController
import com.velnoro.p3.ui.menus.tagmenu.TagMenuSelection
import com.velnoro.app.ui.screens.tracks.TracksScreenDependencies
import com.velnoro.app.ui.shell.dialogs.CreateListDialogHost
import com.velnoro.app.ui.shell.dialogs.CreateListRequest
import com.velnoro.app.ui.shell.dialogs.ListPresentationFactory
import com.velnoro.app.ui.shell.dialogs.LocalMergeSourceSelection
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

@Composable
internal fun UnsavedTrackAddToHost(
    store: LibraryStore,
    deps: TracksScreenDependencies,
) {
    val addTo by store.membership.collectAsState()
    val scope = rememberCoroutineScope()
    // The controller is rebuilt, with its selection state lost, only when the repository, scope or
    // analytics instance changes.
    val controller = remember(deps.libraryRepository, scope, deps.analytics) {
        TagMenuController(deps.libraryRepository, scope, deps.analytics)
    }
    val menuState by controller.uiState.collectAsState()
    val metaState by deps.tracksNavigator.observeCatalogMeta().collectAsState()
    val mergeSourceSelection = LocalMergeSourceSelection.current
    val createListRequest = remember { mutableStateOf<CreateListRequest?>(null) }
    val selectedTracks = remember { mutableStateOf<List<Track2>>(emptyList()) }
    val pendingSelectTag = remember { mutableStateOf<Tag?>(null) }

    // Restarts whenever the request id or its track ids change, so the old tracks and selection
    // are cleared first and never show against a new request.
    LaunchedEffect(addTo?.id, addTo?.trackIds) {
        selectedTracks.value = emptyList()
        controller.clearSelection()
        val request = addTo ?: run {
            pendingSelectTag.value = null
            return@LaunchedEffect
        }
        // With no ids, the menu gets the placeholder selection over all tags, and selectedTracks
        // stays empty.
        if (request.trackIds.isEmpty()) {
            controller.submitSelection(
                EMPTY_SELECTION,
                TagCategory.All,
                metaState.allTags,
            )
            return@LaunchedEffect
        }
        // Ids the repository cannot resolve are dropped, so three ids with one missing give two
        // tracks and a bulk selection.
        val tracks = request.trackIds.mapNotNull { trackId ->
            deps.libraryRepository.getTrackById(trackId)
        }
        // If not one id resolves, the whole request is dismissed rather than showing an empty
        // menu.
        if (tracks.isEmpty()) {
            pendingSelectTag.value = null
            store.clearMembership()
            return@LaunchedEffect
        }
        selectedTracks.value = tracks
        val selection = tracks.toSelection()
        controller.submitSelection(
            selection,
            TagCategory.All,
            metaState.allTags,
        )
        // A tag tapped before the tracks were resolved is applied once the menu has loaded.
        val pendingTag = pendingSelectTag.value ?: return@LaunchedEffect
        // Cleared before suspending, so the same tag is not applied again by a later run of this
        // effect.
        pendingSelectTag.value = null
        // Suspends until the controller reports it is no longer loading, so the toggle lands on
        // the loaded menu.
        controller.uiState.first { !it.isLoading }
        controller.toggleTag(selection, pendingTag)
    }

    addTo?.let { request ->
        val activeTracks = selectedTracks.value
        // The mode is rebuilt on each recomposition from the tracks the effect resolved.
        val mode = if (activeTracks.isEmpty()) {
            EMPTY_SELECTION
        } else {
            activeTracks.toSelection()
        }
        val showPopover = LibraryMembershipPopoverState(
            instanceCount = request.count,
            positionInWindow = IntOffset.Zero,
            mode = mode,
            activeTracks = activeTracks,
            centered = true,
        )
        // Filter mode always shows the menu as loading, whatever the controller reports.
        val uiState = if (request.isFilterMode) menuState.copy(isLoading = true) else menuState
        LibraryMembershipPopoverSupport.LibraryMembershipPopover(
            state = showPopover,
            uiState = uiState,
            controller = controller,
            onClear = remember(store, controller) {
                {
                    store.clearMembership()
                    controller.clearSelection()
                }
            },
            onCreateListResolved = remember(
                mergeSourceSelection,
                scope,
                store,
                request,
                controller,
                deps,
                createListRequest,
            ) {
                // Does nothing when no merge source selection is present in composition.
                createList@{ filter: MembershipPopoverFilter, name: String ->
                    val sources = mergeSourceSelection ?: return@createList
                    scope.launch {
                        // An empty refreshed membership, or ids that resolve to no tracks, ends
                        // the launch quietly with the popover still open.
                        val instanceIds = store.refreshMembership(request)
                        if (instanceIds.isEmpty()) return@launch
                        val tracks = instanceIds.mapNotNull { instanceId ->
                            deps.libraryRepository.getTrackById(instanceId)
                        }
                        if (tracks.isEmpty()) return@launch
                        createListRequest.value = ListPresentationFactory.create(
                            filter = filter,
                            name = name,
                            sources = sources.sources,
                            membershipSelection = tracks.toSelection().toDialogModel(),
                        )
                        // The membership is cleared only after the dialog request is set, so the
                        // popover closes as the dialog opens.
                        store.clearMembership()
                        controller.clearSelection()
                    }
                }
            },
            onTagSelected = remember(controller, mode, request, scope, selectedTracks, pendingSelectTag, store) {
                { tag: Tag ->
                    if (selectedTracks.value.isNotEmpty()) {
                        // Once tracks are resolved, the tag is toggled right away against the
                        // current mode.
                        controller.toggleTag(mode, tag)
                    } else if (!request.isFilterMode) {
                        // Before resolution outside filter mode, the tag is parked for the effect,
                        // and in filter mode the tap is ignored.
                        pendingSelectTag.value = tag
                        scope.launch {
                            val instanceIds = store.refreshMembership(request)
                            if (instanceIds.isEmpty()) {
                                // Nothing to apply the parked tag to, so it is dropped.
                                pendingSelectTag.value = null
                            }
                        }
                    }
                }
            },
        )
    }

    // The dialog host exists only with a merge source selection, and dismissing it resets the
    // pending request to null.
    mergeSourceSelection?.let { selection ->
        CreateListDialogHost(
            request = createListRequest.value,
            mode = selection.mode,
            onDismiss = { createListRequest.value = null },
        )
    }
}

/**
 * Placeholder selection for when no track is resolved. Its tag-to-source map is empty.
 */
private val EMPTY_SELECTION = TagMenuSelection.SingleSelection(
    trackId = -1L,
    sourceIdsByTagId = emptyMap(),
)

/**
 * Exactly one track gives a single selection keyed by its id, and any other count gives a bulk
 * selection over all of them. Every caller here passes a non-empty list.
 */
private fun List<Track2>.toSelection(): TagMenuSelection {
    val singleTrack = singleOrNull()
    return if (singleTrack != null) {
        TagMenuSelection.SingleSelection(
            trackId = singleTrack.id,
            sourceIdsByTagId = singleTrack.sourceIdsOf(),
        )
    } else {
        TagMenuSelection.BulkSelection(sourceIdsByTagId = sourceIdsOfAll())
    }
}
