package com.velnoro.app.ui.shell.player

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.velnoro.app.ui.screens.tracks.TracksScreenDependencies
import com.velnoro.p3.domain.core.Track2
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.ui.designsystem.components.TangleListItem
import com.velnoro.p3.ui.menus.tagmenu.TagCategory
import com.velnoro.p3.ui.menus.tagmenu.TagMenuController
import com.velnoro.p3.ui.menus.tagmenu.TagMenuSelection
import com.velnoro.p3.ui.tags.canModifyTracks
import com.velnoro.p3.ui.tags.isLibraryListNotFolder
import com.velnoro.p3.ui.tags.readOnlyReason
import com.velnoro.p3.ui.tags.tagPresentationKind
import com.velnoro.app.ui.shell.library.kind
import com.velnoro.player.ui.components.MembershipPopoverFilter
import com.velnoro.player.ui.components.MembershipPopoverItem
import com.velnoro.player.ui.components.membershipFiltersFor
import com.velnoro.player.ui.components.sourceIdsOf
import com.velnoro.player.ui.shell.compact.AddToSheetHost
import com.velnoro.app.ui.screens.tracks.TrackListViewModel
import com.velnoro.app.ui.shell.dialogs.CreateListDialogHost
import com.velnoro.app.ui.shell.dialogs.CreateListRequest
import com.velnoro.app.ui.shell.dialogs.ListPresentationFactory
import com.velnoro.p3.ui.shell.library.toCreateListAssignmentContext
import org.koin.compose.koinInject

/**
 * What the phone player shows under its controls for [track]: its artists (each searches the library) and
 * the lists that hold it (each opens in the Library). Nothing while no track plays. Each new
 * [requests] count (the player's Add to button) opens the Add to… sheet, where the track is put in or
 * taken out of the library's lists, or a new one is made for it.
 */
@Composable
fun MobilePlayerInspector(
    deps: TracksScreenDependencies,
    track: Track2?,
    onSearch: (String) -> Unit,
    onClose: () -> Unit,
    onOpen: (String) -> Unit,
    requests: Int,
) {
    track ?: return
    Column(Modifier.fillMaxWidth().testTag("mobile-player:inspector")) {
        track.info.artists.forEach { artist ->
            TangleListItem(title = artist.name, subtitle = "Artist", onClick = { onSearch(artist.name) })
        }
        track.info.albumTitle?.let { TangleListItem(title = it, subtitle = "Album", onClick = { onSearch(it) }) }
        track.tags.forEach { tag -> TangleListItem(title = tag.name, subtitle = "List", onClick = { onOpen(tag.name) }) }
    }
    val scope = rememberCoroutineScope()
    val menu = remember(deps) { TagMenuController(deps.libraryRepository, scope, deps.analytics) }
    val selection = remember(track.id) { TagMenuSelection.SingleSelection(track.id, track.sourceIdsOf()) }
    var open by remember { mutableStateOf(false) }
    LaunchedEffect(requests) {
        if (requests == 0) return@LaunchedEffect
        menu.submitSelection(selection, TagCategory.All, deps.libraryRepository.fetchTags().getOrNull().orEmpty())
        open = true
    }
    LaunchedEffect(selection) {
        if (open) menu.submitSelection(selection, TagCategory.All, deps.libraryRepository.fetchTags().getOrNull().orEmpty())
    }
    // New list opens the create-list dialog over the sheet, named as searched, as the Library's lists popover does.
    var createList by remember { mutableStateOf<CreateListRequest?>(null) }
    val sources = koinInject<TrackListViewModel>().tagListState.collectAsState().value.sourceInfos.map { it.source }
    createList?.let { CreateListDialogHost(it, koinInject(), { createList = null }) }
    if (!open) return
    val ui by menu.uiState.collectAsState()
    val items = ui.allTags.filter(Tag::isLibraryListNotFolder).map { tag ->
        val checked = ui.hasCurrentTag(tag)
        MembershipPopoverItem(
            key = tag.associationKey,
            label = tag.name,
            source = tag.source.source.kind(),
            filters = membershipFiltersFor(tag.tagPresentationKind()),
            sourceName = tag.source.source.displayName,
            checked = checked,
            enabled = tag.canModifyTracks(checked),
            disabledTooltip = tag.readOnlyReason(checked),
            onClick = { menu.toggleTag(selection, tag) },
        )
    }
    AddToSheetHost(
        kind = MembershipPopoverFilter.All,
        items = items,
        query = ui.searchText,
        loading = ui.isLoading,
        onQueryChange = menu::setSearchQuery,
        onCreate = { filter, name ->
            open = false
            createList = ListPresentationFactory.create(filter, name, sources, selection.toCreateListAssignmentContext())
        },
        onDismiss = { open = false },
    )
}
