package com.velnoro.app.ui.shell.inbox

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.velnoro.p3.api.inbox.InboxEntry
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleButton
import com.velnoro.p3.ui.designsystem.components.TangleButtonSize
import com.velnoro.p3.ui.designsystem.components.TangleListItemTrailing
import com.velnoro.p3.ui.designsystem.components.TangleSegmentedControl
import com.velnoro.p3.ui.designsystem.components.TangleSegmentedControlAppearance
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.player.ui.shell.compact.CompactSheetScaffold
import com.velnoro.app.ui.shell.contextbar.InboxContextBar
import com.velnoro.ui.shell.inspector.DetailRow
import com.velnoro.ui.shell.inspector.InspectorContent
import com.velnoro.ui.shell.inspector.InspectorIdentity
import com.velnoro.ui.shell.inspector.InspectorListAction
import com.velnoro.ui.shell.inspector.InspectorSection
import com.velnoro.ui.shell.inspector.listActions

@Composable
fun InboxHost(
    viewModel: InboxViewModel,
    callbacks: InboxHostCallbacks,
    isCompact: Boolean,
    modifier: Modifier = Modifier,
) {
    // When `findEntry` finds nothing for the id, the action is skipped without any signal. A row
    // removed between render and tap does nothing.
    fun withEntry(id: String, action: (InboxEntry) -> Unit) {
        viewModel.findEntry(id)?.let(action)
    }

    // The refresh runs once each time the host enters composition, not on every recomposition.
    // Leaving and re-entering triggers it again.
    LaunchedEffect(Unit) {
        viewModel.refresh()
    }
    val uiState by viewModel.uiState.collectAsState()
    val itemViews by viewModel.items.collectAsState()
    val selectedFollow by viewModel.selectedFollow.collectAsState()
    val follows by viewModel.follows.collectAsState()
    val pendingUnfollow by viewModel.pendingUnfollow.collectAsState()
    val selectedIds by viewModel.selectedIds.collectAsState()
    val detailsTarget by viewModel.selectionState.collectAsState()
    // `InboxPlayback()` is used until the flow first emits, so the screen always has options to
    // render.
    val filterOptions by callbacks.playback.collectAsState(InboxPlayback())

    val actions = InboxActions(
        viewModel::selectTab,
        { id -> withEntry(id, callbacks.onOpen) },
        { id -> withEntry(id) { entry -> callbacks.onListen(listOf(entry)) } },
        viewModel::dismiss,
        viewModel::restore,
        { id ->
            withEntry(id) { entry ->
                // Fall back to the first copy's address when the entry has no page of its own.
                val url = entry.pageUrl ?: entry.copies.firstOrNull()?.url
                // With neither a page URL nor any copy URL, the tap opens nothing.
                if (url != null) {
                    callbacks.onOpenUrl(url)
                }
            }
        },
        { id -> withEntry(id, callbacks.onShowInLibrary) },
        viewModel::onRowClick,
        { callbacks.onListen(selectedIds.mapNotNull { viewModel.findEntry(it) }) },
        viewModel::dismissSelected,
        viewModel::restoreSelected,
        { viewModel.startFollow() },
        viewModel::openFollowing,
    )

    InboxScreen(
        uiState,
        actions,
        modifier,
        isCompact,
        selectedIds,
        filterOptions,
    )

    // The details sheet is only drawn in compact layout. In wide layout the same selection is
    // shown through `InboxInspectorContent`.
    if (isCompact) {
        detailsTarget?.let { detail ->
            CompactSheetScaffold(
                onClose = viewModel::clearSelection,
                modifier = Modifier.testTag("inbox:details"),
            ) {
                InboxDetailsPanel(
                    detail = detail,
                    actions = buildInboxCallbacks(viewModel, callbacks),
                    options = filterOptions,
                    related = {
                        viewModel.findEntry(detail.row.id)?.let { entry ->
                            callbacks.entryDetails(entry)
                        }
                    },
                )
            }
        }
    }

    // The follow flow is shown while the following list is open or a follow is being drafted.
    if (selectedFollow || itemViews != null) {
        val dialogCallbacks = FollowDialogCallbacks(
            viewModel::onAddressChange,
            { viewModel.sendDraft(true) },
            viewModel::selectOption,
            viewModel::confirmFollow,
            {
                // The view model is closed first, then the host is told. `onFollowingClosed`
                // therefore sees the following list already shut.
                viewModel.closeFollowing()
                callbacks.onFollowingClosed()
            },
            viewModel::startChoosingHandle,
            viewModel::onHandleDraftChange,
            viewModel::chooseHandle,
            viewModel::closeFollow,
        )
        val followingActions = FollowingActions(
            viewModel::setPaused,
            viewModel::checkNow,
            { id ->
                follows.firstOrNull { it.id == id }?.url?.let { url -> callbacks.onOpenUrl(url) }
            },
            viewModel::requestUnfollow,
            viewModel::askAgain,
            { viewModel.startFollow() },
            viewModel::closeFollowing,
        )
        val handleState by viewModel.handleState.collectAsState()
        val handleDraft by viewModel.handleDraft.collectAsState()
        // The handle draft comes from its own flow and replaces the `draft` held in `handleState`.
        // The dialogs always show the latest typed text.
        val handle = handleState.copy(draft = handleDraft)
        if (isCompact) {
            InboxFollowSheet(follows, followingActions, itemViews, dialogCallbacks, handle)
        } else {
            InboxFollowDialogs(follows, followingActions, itemViews, dialogCallbacks, handle)
        }
    }

    // This sits outside the follow-flow branch, so the unfollow confirmation can appear even after
    // the following list has closed.
    pendingUnfollow?.let { follow ->
        UnfollowConfirmDialog(follow, viewModel::confirmUnfollow, viewModel::cancelUnfollow)
    }
}

/**
 * Detail actions reuse the row actions that act on a single entry and add the compare and
 * same/different track choices. They have no selection or follow actions.
 */
fun buildInboxCallbacks(
    viewModel: InboxViewModel,
    callbacks: InboxHostCallbacks,
): InboxDetailActions {
    fun withEntry(id: String, action: (InboxEntry) -> Unit) {
        viewModel.findEntry(id)?.let(action)
    }

    return InboxDetailActions(
        { id -> withEntry(id, callbacks.onOpen) },
        { id -> withEntry(id) { entry -> callbacks.onListen(listOf(entry)) } },
        viewModel::dismiss,
        viewModel::restore,
        { id ->
            withEntry(id) { entry ->
                // Fall back to the first copy's address when the entry has no page of its own.
                val url = entry.pageUrl ?: entry.copies.firstOrNull()?.url
                // With neither a page URL nor any copy URL, the tap opens nothing.
                if (url != null) {
                    callbacks.onOpenUrl(url)
                }
            }
        },
        { id -> withEntry(id, callbacks.onShowInLibrary) },
        viewModel::openCompare,
        viewModel::sameTrack,
        viewModel::differentTrack,
    )
}

@Composable
internal fun InboxInspectorContent(
    viewModel: InboxViewModel,
    callbacks: InboxHostCallbacks,
) {
    val detail by viewModel.selectionState.collectAsState()
    val selectedIds by viewModel.selectedIds.collectAsState()
    // Copying the delegated state into a local val lets the null check below smart-cast it. A `by`
    // property cannot be smart-cast.
    val target = detail
    val uiState by viewModel.uiState.collectAsState()
    val options by callbacks.playback.collectAsState(InboxPlayback())
    val busy by viewModel.checking.collectAsState()
    // With a selected row the inspector shows its details. Otherwise it shows the feed overview
    // with the checked count.
    if (target != null) {
        InboxDetailsPanel(
            detail = target,
            actions = buildInboxCallbacks(viewModel, callbacks),
            options = options,
            related = {
                viewModel.findEntry(target.row.id)?.let { entry ->
                    callbacks.entryDetails(entry)
                }
            },
        )
    } else {
        InboxOverview(uiState, selectedIds.size, busy, viewModel::checkAll)
    }
}

@Composable
internal fun InboxHeader(viewModel: InboxViewModel) {
    val uiState by viewModel.uiState.collectAsState()
    val query by viewModel.query.collectAsState()
    val lastSyncMillis by viewModel.lastSyncMillis.collectAsState()
    // The summary is computed against `currentTimeMillis()` at composition time. It only updates
    // when this header recomposes, for example when `lastSyncMillis` or `uiState` changes.
    InboxContextBar(
        summary = inboxStrings.newFollowSummary(uiState, lastSyncMillis, viewModel.currentTimeMillis()),
        query = query,
        onQueryChange = viewModel::onQueryChange,
        onOpenFollowing = viewModel::openFollowing,
        followLabel = inboxStrings.followButtonLabel(uiState.followingCount),
        followIcon = if (uiState.followingCount > 0) AppIcons.users() else AppIcons.plus(),
        tabs = {
            val opts = getInboxTabs(uiState)
            val selected = uiState.tab
            TangleSegmentedControl(
                options = opts,
                selected = selected,
                onSelect = viewModel::selectTab,
                label = { option: InboxTab -> inboxTabLabel(option, uiState) },
                modifier = Modifier.testTag("inbox:tabs"),
                tag = InboxKeys::tabKey,
                appearance = TangleSegmentedControlAppearance.Inline,
            )
        },
    )
}

@Composable
internal fun InboxCompactHeaderActions(
    viewModel: InboxViewModel,
) {
    val uiState by viewModel.uiState.collectAsState()
    TangleButton(
        text = inboxStrings.followButtonLabel(uiState.followingCount),
        onClick = viewModel::openFollowing,
        modifier = Modifier.testTag("inbox:following"),
        size = TangleButtonSize.Small,
    )
}

@Composable
fun InboxOverview(
    uiState: InboxScreenModel,
    checkedCount: Int,
    checking: Boolean = false,
    onCheckAll: (() -> Unit)? = null,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("inbox:overview"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        InspectorIdentity(
            content = InspectorContent.FilterItem(
                AppIcons.musicNotes(),
                "Chorus feed",
                listOf(
                    DetailRow("NEW", uiState.newCount.toString()),
                    DetailRow("FOLLOWING", uiState.followingCount.toString()),
                    DetailRow("KEPT", uiState.keptCount.toString()),
                ),
                null,
            ),
        )
        // The notice only appears for two or more checked rows. A single checked row gets no
        // message.
        if (checkedCount > 1) {
            TangleText(
                text = inboxStrings.selectionNotice(checkedCount),
                modifier = Modifier.padding(TangleDesignSystem.spacing.sectionSpacing),
                color = DesignColors.Dark.Primary.tone4,
            )
        }
        InspectorSection(title = "About") {
            TangleText("Chorus checks every site you follow and shows each album as a single line.")
            TangleText("Play streams the track right away; ListenNext starts at the top of the page without touching your library.")
            TangleText("AddToQueue appends to your current queue; Save + Show adds the album to your Library.")
            TangleText("Dismiss hides the album, or mutes the follow if its site changes too fast to keep up with.")
        }
        InspectorSection(title = "Get the most from your Chorus feed") {
            TangleText("Play albums from your Inbox: Play starts the track, ListenNext goes to the top of the page, AddToQueue appends, Save + Show adds to your Library.")
            TangleText("Filter by any tab: New, Kept, Dismissed, or Muted, or search by follow URL or album title.")
            TangleText("Sync picks up changes when you reopen the app, or when you tap Check all now.")
            TangleText("Retry Remove lets you try again if clearing missed.")
        }
        // The check-all action is hidden when there is no follow handler or no follows.
        if (onCheckAll != null && uiState.followingCount > 0) {
            listActions(
                "Actions",
                listOf(
                    listOf(
                        InspectorListAction(
                            title = "Check all now",
                            icon = AppIcons.arrowsClockwise(),
                            trailing = TangleListItemTrailing.None,
                            loading = checking,
                            testTag = "inbox:check-all",
                            onSelect = { if (!checking) onCheckAll() },
                        ),
                    ),
                ),
            )
        }
    }
}

private fun inboxTabLabel(tab: InboxTab, uiState: InboxScreenModel): String {
    val count = uiState.tabCount(tab)
    // A zero count shows the bare label, and the Dismissed tab never shows a count. For example,
    // New with 3 entries reads "New (3)", while Dismissed with 3 reads "Dismissed".
    return if (count > 0 && tab != InboxTab.Dismissed) "${tab.label} ($count)" else tab.label
}
