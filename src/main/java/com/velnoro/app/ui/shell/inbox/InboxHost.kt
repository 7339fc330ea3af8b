/*
 * Connects the inbox view model to its composables. InboxWorkArea stacks the header over a row
 * holding the feed host and the inspector. InboxHost collects the view model's flows and turns
 * them into action bundles, which it passes positionally. From that same state it shows the follow
 * sheet or dialog and the unfollow confirmation. Per-entry actions look the entry up by id first,
 * and buildInboxCallbacks builds the same handlers outside composition as an InboxDetailsActions
 * bundle.
 */
package com.velnoro.app.ui.shell.inbox

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import com.velnoro.ui.shell.inspector.InspectorPanel

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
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
import com.velnoro.app.ui.shell.contextbar.InboxContextBar
import com.velnoro.app.PlayerViewModel
import com.velnoro.app.openUrlInBrowser
import org.koin.compose.koinInject

/**
 * Renders the feed and its dialogs for one view model. isCompact chooses between a sheet and a
 * dialog for the follow flow, and it is also passed to the content and to the compact details.
 * Every bundle below is built positionally, so the lambdas must stay in the constructor's
 * parameter order.
 */
@Composable
fun InboxHost(
    viewModel: InboxViewModel,
    callbacks: InboxHostCallbacks,
    isCompact: Boolean,
    modifier: Modifier = Modifier,
) {
    // Runs action only while findEntry still resolves the id, so a stale id is ignored rather than
    // failing.
    fun withEntry(id: String, action: (InboxEntry) -> Unit) {
        viewModel.findEntry(id)?.let(action)
    }

    // Keyed on Unit, so refresh runs once when InboxHost enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        viewModel.refresh()
    }
    // Each emission recomposes InboxHost and rebuilds the bundles below, so their lambdas always
    // read the latest collected values.
    val uiState by viewModel.uiState.collectAsState()
    val itemViews by viewModel.draftFlow.collectAsState()
    val selectedFollow by viewModel.loadingFlow.collectAsState()
    val follows by viewModel.items.collectAsState()
    val pendingUnfollow by viewModel.selectedFollowFlow.collectAsState()
    val selectedIds by viewModel.selectedIdsFlow.collectAsState()
    val detailsTarget by viewModel.selectionState.collectAsState()
    // Until playback first emits, a default InboxPlayback() is used.
    val filterOptions by callbacks.playback.collectAsState(InboxPlayback())

    // Lambda order: select tab, play, keep, dismiss, mark new, open page, show in library, update
    // selection, keep selected, dismiss selected, mark selected new, new draft, open following.
    // Keep-selected drops ids that findEntry no longer resolves, so three selected ids with one
    // vanished entry pass two entries.
    val actions = InboxActions(
        viewModel::selectTab,
        { id -> withEntry(id, callbacks.onPlay) },
        { id -> withEntry(id) { entry -> callbacks.onKeep(listOf(entry)) } },
        viewModel::dismissEntry,
        viewModel::markEntryNew,
        { id ->
            withEntry(id) { entry ->
                // Fall back to the first copy's address when the entry has no page of its own.
                val url = entry.pageUrl ?: entry.copies.firstOrNull()?.url
                // When the entry has neither a page nor any copy, nothing opens.
                if (url != null) {
                    callbacks.onOpenUrl(url)
                }
            }
        },
        { id -> withEntry(id, callbacks.onShowInLibrary) },
        viewModel::updateSelection,
        { callbacks.onKeep(selectedIds.mapNotNull { viewModel.findEntry(it) }) },
        viewModel::dismissSelected,
        viewModel::markSelectedNew,
        { viewModel.createDraft() },
        viewModel::openFollowing,
    )

    // Arguments are positional and must match InboxContent's parameter order.
    InboxContent(
        uiState,
        actions,
        modifier,
        isCompact,
        selectedIds,
        filterOptions,
    )
    // Compact, the selected arrival's details open in a sheet; wide, the inspector beside shows them.
    InboxCompactDetails(viewModel, callbacks, detailsTarget, filterOptions, isCompact)

    // The follow flow is shown while the following list is open or a follow is being drafted.
    if (selectedFollow || itemViews != null) {
        // These bundles are built inside the branch, so they exist only while loadingFlow is true
        // or draftFlow holds a draft.
        val dialogCallbacks = FollowActions(
            viewModel::updateDraftText,
            { viewModel.sendDraft(true) },
            viewModel::selectDraftOption,
            viewModel::submitFollow,
            {
                // Closes the following list first, then asks the host to connect a music server.
                viewModel.closeFollowing()
                callbacks.onConnectMusicServer()
            },
            viewModel::expandDraft,
            viewModel::setHandleInput,
            viewModel::claimHandle,
            viewModel::closeDraft,
        )
        // The pause toggle maps to mute or unmute. Opening a page and starting a draft from a
        // follow both look the follow up by id in the collected list, so an unknown id opens
        // nothing and its draft gets no page address.
        val followingActions = FollowingActions(
            { id, paused -> if (paused) viewModel.muteFollow(id) else viewModel.unmuteFollow(id) },
            { viewModel.checkAllFollows() },
            { id ->
                follows.firstOrNull { it.id == id }?.pageUrl?.let { url -> callbacks.onOpenUrl(url) }
            },
            viewModel::selectFollow,
            { id -> viewModel.createDraft(follows.firstOrNull { it.id == id }?.pageUrl.orEmpty()) },
            { viewModel.createDraft() },
            viewModel::closeFollowing,
        )
        // These are collected only while this branch is composed. The handle state is copied with
        // the text from handleInputFlow, so the sheet or dialog receives both together.
        val handleState by viewModel.handleStateFlow.collectAsState()
        val handleDraft by viewModel.handleInputFlow.collectAsState()
        val handle = handleState.copy(draft = handleDraft)
        // Both variants take identical arguments; only the presentation differs.
        if (isCompact) {
            FollowingSheet(follows, followingActions, itemViews, dialogCallbacks, handle)
        } else {
            FollowingDialog(follows, followingActions, itemViews, dialogCallbacks, handle)
        }
    }

    // A non-null value from selectedFollowFlow opens the confirmation. Confirming removes that
    // follow, and dismissing clears the selection.
    pendingUnfollow?.let { follow ->
        UnfollowDialog(follow, viewModel::confirmRemoveFollow, viewModel::clearSelectedFollow)
    }
}

/**
 * Builds per-entry handlers outside composition that behave like the matching lambdas in
 * InboxActions. A change to one set should be mirrored in the other.
 */
fun buildInboxCallbacks(
    viewModel: InboxViewModel,
    callbacks: InboxHostCallbacks,
): InboxDetailsActions {
    fun withEntry(id: String, action: (InboxEntry) -> Unit) {
        viewModel.findEntry(id)?.let(action)
    }

    return InboxDetailsActions(
        { id -> withEntry(id, callbacks.onPlay) },
        { id -> withEntry(id) { entry -> callbacks.onKeep(listOf(entry)) } },
        viewModel::dismissEntry,
        viewModel::markEntryNew,
        { id ->
            withEntry(id) { entry ->
                // Fall back to the first copy's address when the entry has no page of its own.
                val url = entry.pageUrl ?: entry.copies.firstOrNull()?.url
                // When neither a page nor a copy address exists, the call does nothing.
                if (url != null) {
                    callbacks.onOpenUrl(url)
                }
            }
        },
        { id -> withEntry(id, callbacks.onShowInLibrary) },
    )
}

/**
 * The summary combines uiState, the last check time and the view model's clock. The Following
 * button shows a users icon once at least one follow exists, and a plus icon at zero.
 */
@Composable
internal fun InboxHeader(viewModel: InboxViewModel) {
    val uiState by viewModel.uiState.collectAsState()
    val query by viewModel.query.collectAsState()
    val lastSyncMillis by viewModel.lastChecked.collectAsState()
    // Tabs are an inline segmented control: each segment's test tag comes from InboxKeys.tabKey
    // and its label from inboxTabLabel.
    InboxContextBar(
        summary = InboxStrings.newFollowSummary(uiState, lastSyncMillis, viewModel.currentTimeMillis()),
        query = query,
        onQueryChange = viewModel::setQuery,
        onOpenFollowing = viewModel::openFollowing,
        followLabel = InboxStrings.followButtonLabel(uiState.followingCount),
        followIcon = if (uiState.followingCount > 0) AppIcons.users() else AppIcons.plus(),
        tabs = {
            val opts = uiState.tabs
            val selected = uiState.tab
            TangleSegmentedControl(
                segments = opts,
                selected = selected,
                onSelect = viewModel::selectTab,
                label = { option: InboxTab -> inboxTabLabel(option, uiState) },
                modifier = Modifier.testTag("inbox:tabs"),
                testTag = InboxKeys::tabKey,
                appearance = TangleSegmentedControlAppearance.Inline,
            )
        },
    )
}

/**
 * A small Following button, labelled with the follow count, that opens the following list.
 */
@Composable
internal fun InboxCompactHeaderActions(
    viewModel: InboxViewModel,
) {
    val uiState by viewModel.uiState.collectAsState()
    TangleButton(
        label = InboxStrings.followButtonLabel(uiState.followingCount),
        onClick = viewModel::openFollowing,
        modifier = Modifier.testTag("inbox:following"),
        size = TangleButtonSize.Small,
    )
}

/**
 * Appends the tab's count when it is positive, except on Dismissed. A tab with count 3 reads
 * "label (3)", while Dismissed, or any tab at 0, shows the bare label.
 */
private fun inboxTabLabel(tab: InboxTab, uiState: InboxScreenModel): String {
    val count = uiState.tabCount(tab)
    return if (count > 0 && tab != InboxTab.Dismissed) "${tab.label} ($count)" else tab.label
}

/**
 * The Chorus feed in the Library workspace's place, as the sidebar's row opens it: the context bar
 * (summary, search, tabs, Following) over the feed, and beside it the inspector with the selected
 * arrival's details, or the feed's overview while none is selected. Play hands an arrival's first
 * track with audio to the player, as a track the library doesn't hold; pages open in the browser.
 */
@Composable
fun InboxWorkArea(
    modifier: Modifier = Modifier,
    viewModel: InboxViewModel = koinInject(),
    player: PlayerViewModel = koinInject(),
) {
    // Remembered per viewModel and player, so the callbacks survive recomposition and are rebuilt
    // only when either changes. Play maps the entry's first playable track, together with the
    // entry's image, and does nothing when no track qualifies.
    val callbacks = remember(viewModel, player) {
        InboxHostCallbacks(
            onPlay = { entry -> InboxEntryMapper.fromFirstPlayableTrack(entry, viewModel.getImage(entry.id))?.let { player.playTrack(it) } },
            onOpenUrl = ::openUrlInBrowser,
        )
    }
    // The inspector starts pinned and its collapse control flips this flag. Because the flag is
    // remembered, it resets when InboxWorkArea leaves composition.
    var inspectorPinned by remember { mutableStateOf(true) }
    Column(modifier, verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.space12)) {
        InboxHeader(viewModel)
        // weight(1f) gives the row all the column height below the header. Inside it, the host's
        // weight takes whatever width the inspector leaves, and the inspector is capped at 360 dp.
        Row(Modifier.weight(1f)) {
            // isCompact is fixed to false here, so the follow flow appears as a dialog rather than
            // a sheet.
            InboxHost(viewModel, callbacks, isCompact = false, Modifier.weight(1f))
            InspectorPanel(
                isPinned = inspectorPinned,
                onCollapse = { inspectorPinned = !inspectorPinned },

                modifier = Modifier.widthIn(max = 360.dp).fillMaxHeight(),
            ) {
                // The inspector content receives the same callbacks object as the feed host.
                InboxInspectorContent(viewModel, callbacks)
            }
        }
    }

}
