/*
 * Builds the compact Library tab: a collapsing page whose header holds the title and avatar
 * button, with an optional search field below the large title. Its body is a lazy list of
 * collection rows, an add-source card, pinned, source and saved-filter sections, a hidden row and
 * a developer-options entry, all taken from the state model. While the state is loading only the
 * loading mark shows, and the list is not composed; when loading ends the list fades and slides
 * in. Row taps become Open actions, long presses open an inspector sheet, and pinned rows can be
 * reordered or unpinned in an edit mode.
 */
package com.velnoro.app.ui.shell.compact.library

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velnoro.p3.ui.designsystem.AppTheme
import com.velnoro.p3.ui.designsystem.components.TangleIcon
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.p3.ui.designsystem.modifiers.designSystemClickable
import com.velnoro.p3.ui.designsystem.tokens.DesignSystemColorTokens
import com.velnoro.p3.ui.designsystem.tokens.DesignSystemMotionTokens
import com.velnoro.p3.ui.designsystem.tokens.LocalReducedMotion
import com.velnoro.player.ui.shell.compact.CompactCollapsingPage
import com.velnoro.player.ui.shell.compact.CompactDestination
import com.velnoro.player.ui.shell.compact.CompactPlatformLargeTitle
import com.velnoro.player.ui.shell.compact.CompactSheetScaffold
import com.velnoro.player.ui.shell.compact.CompactSyncingIcon
import com.velnoro.player.ui.shell.compact.CompactPlatformTopBar
import com.velnoro.p3.ui.shell.compact.refresh.CompactLoadingMark
import com.velnoro.p3.ui.shell.compact.refresh.CompactPullRefreshSlot
import com.velnoro.p3.ui.shell.compact.refresh.compactRefreshable
import com.velnoro.player.ui.shell.compact.rememberCompactCollapsingHeaderState
import com.velnoro.ui.shell.compact.select.CompactListInspectorAction
import com.velnoro.ui.shell.compact.select.CompactSelectAction
import com.velnoro.ui.shell.compact.select.rememberCompactSelectCountLabel
import com.velnoro.app.ui.shell.contextbar.ContextBarSearchField

// Distance the loaded list slides up while it fades in.
private val LoadedRevealOffset = 12.dp

/**
 * Android COMPACT container for the Library tab.
 */
@Composable
fun CompactLibraryRootScreen(
    uiState: CompactLibraryRootUiModel,
    onAction: (CompactLibraryAction) -> Unit,
    modifier: Modifier = Modifier,
    avatarInitials: String? = null,
    avatarImage: (@Composable (Modifier) -> Unit)? = null,
    scrollToTopRequest: Int = 0,
    bottomContentPadding: Dp = 0.dp,
    developerOptions: (@Composable () -> Unit)? = null,
    search: CompactLibrarySearchArgs? = null,
) {
    // Sheet visibility and the inspected row are kept with remember only, so they are lost when
    // the activity is recreated; pinned edit mode uses rememberSaveable and survives.
    var developerOptionsSheetVisible by remember { mutableStateOf(false) }
    var inspectedRow by remember { mutableStateOf<CompactLibraryRowUiModel?>(null) }
    var pinnedEditMode by rememberSaveable { mutableStateOf(false) }
    val listState = rememberLazyListState()
    val headerState = rememberCompactCollapsingHeaderState()
    // Starts at the request value of the first composition, so an existing request does not scroll
    // on entry, and it is saved so a recreated screen does not handle the same request again. For
    // example, when the request goes from 0 to 1 the list scrolls once, and recreating the screen
    // with 1 does nothing.
    var handledScrollToTopRequest by rememberSaveable { mutableIntStateOf(scrollToTopRequest) }
    // Each new scroll-to-top request scrolls the list back to the start once.
    LaunchedEffect(scrollToTopRequest) {
        // The effect reruns only when the key changes, and this check skips a value that has
        // already been handled.
        if (scrollToTopRequest != handledScrollToTopRequest) {
            handledScrollToTopRequest = scrollToTopRequest
            listState.animateScrollToItem(0)
            headerState.collapse()
        }
    }
    // Leaves edit mode when the last pinned row disappears, so the Edit/Done header cannot come
    // back already toggled. Writing state during composition triggers one more recomposition.
    if (uiState.pinned.isEmpty() && pinnedEditMode) {
        pinnedEditMode = false
    }
    // The loaded list fades in and slides up once loading ends.
    val reduceMotion = LocalReducedMotion.current
    // Starts at 1 when the first composition already has data, so a screen that opens loaded shows
    // no reveal; it starts at 0 only when loading.
    val loadedReveal = remember { Animatable(if (uiState.loading) 0f else 1f) }
    // Keyed on the loading flag, so the reveal starts when loading turns false. Nothing here sets
    // the value back to 0.
    LaunchedEffect(uiState.loading) {
        // Under reduced motion the value jumps to 1; otherwise it animates over 300 ms with the
        // emphasized easing. The reduced-motion flag is read when the effect starts.
        if (!uiState.loading) loadedReveal.animateTo(
            targetValue = 1f,
            animationSpec = if (reduceMotion) snap() else tween(300, easing = DesignSystemMotionTokens.Easings.emphasized),
        )
    }
    // Every row and tile navigates through this wrapper, so the caller receives each destination
    // as an Open action.
    val onNavigate: (CompactDestination) -> Unit = { onAction(CompactLibraryAction.Open(it)) }
    CompactCollapsingPage(
        state = headerState,
        header = {
            CompactPlatformTopBar(
                title = "Library",
                backTitle = null,
                onBack = {},
                onTitleClick = {},
                state = headerState,
            ) {
                // The avatar is the top bar's trailing content and sends OpenYou when tapped.
                CompactAvatarButton(
                    initials = avatarInitials,
                    onClick = { onAction(CompactLibraryAction.OpenYou) },
                    avatarImage = avatarImage,
                )
            }
        },
        content = {
            CompactPlatformLargeTitle(title = "Library", subtitle = null, state = headerState)
            if (search != null) {
                // Shown only when search arguments are given; the field shows the model's query
                // and reports edits through onQueryChange.
                ContextBarSearchField(
                    search.uiModel.query,
                    "Search your library",
                    search.onQueryChange,
                    modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 8.dp).fillMaxWidth(),
                    testTag = "compact-library-search-field",
                )
            }
        },
        modifier = modifier.fillMaxSize().background(DesignSystemColorTokens.Base.Surface.canvas).testTag("compact-library-root"),
    ) {
        // The Box stacks the pull-refresh slot, the loading mark and the list, with later children
        // drawn over earlier ones.
        Box(modifier = Modifier.fillMaxSize()) {
            CompactPullRefreshSlot()
            CompactLibraryLoadingMark(loading = uiState.loading)
            // While loading, the list is not composed at all; the hoisted listState keeps its
            // scroll position across that gap.
            if (!uiState.loading) {
                // Refresh handling is attached to the list itself, and the reveal is applied in a
                // graphics layer, so the animation is read while drawing and does not recompose
                // the items.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .compactRefreshable()
                        .graphicsLayer {
                            alpha = loadedReveal.value
                            // Progress 0 means alpha 0 and a 12 dp drop; at 0.5 the list is half
                            // transparent and 6 dp low; at 1 it sits in place.
                            translationY = (1f - loadedReveal.value) * LoadedRevealOffset.toPx()
                        },
                    state = listState,
                    contentPadding = PaddingValues(bottom = bottomContentPadding + 16.dp),
                ) {
                    // A non-empty query replaces every library section with search results, and
                    // the return ends the list builder before any other item is added.
                    if (search != null && search.uiModel.hasQuery) {
                        compactLibrarySearchResults(search, onNavigate)
                        return@LazyColumn
                    }
                    compactLibraryCollectionRows(uiState, onNavigate)
                    if (uiState.sources.isEmpty() && !uiState.loading) {
                        // The add-source card appears only when the library has no sources.
                        item(key = "add-source") {
                            CompactAddSourceCard(
                                onClick = { onAction(CompactLibraryAction.Row(CompactSelectAction.AddSource)) },
                            )
                        }
                    }
                    // The Pinned header carries the Edit/Done toggle, and its label follows the
                    // current mode.
                    if (uiState.pinned.isNotEmpty()) {
                        item(key = "pinned-header") {
                            CompactSectionHeader(
                                "Pinned",
                                libraryRowAnimation(reduceMotion),
                                if (pinnedEditMode) "Done" else "Edit",
                                { pinnedEditMode = !pinnedEditMode },
                                "compact-library-pinned-edit",
                            )
                        }
                        // Keys carry a "pinned:" prefix, so a row that also appears under sources
                        // or filters gets a different key; lazy lists require unique keys.
                        itemsIndexed(
                            items = uiState.pinned,
                            key = { _, row -> "pinned:${row.itemId}" },
                        ) { index, row ->
                            CompactLibraryRow(
                                row = row,
                                onClick = { onNavigate(row.destination) },
                                modifier = libraryRowAnimation(reduceMotion),
                                showDivider = index > 0,
                                onLongClick = if (row.actions != null) ({ inspectedRow = row }) else null,
                                trailing = if (pinnedEditMode) {
                                    {
                                        // The first row gets no up arrow and the last gets no down
                                        // arrow. With three pinned rows, index 0 shows only down,
                                        // index 1 shows both and index 2 shows only up.
                                        CompactPinnedEditControls(
                                            row = row,
                                            canMoveUp = index > 0,
                                            canMoveDown = index < uiState.pinned.lastIndex,
                                            onAction = onAction,
                                        )
                                    }
                                } else {
                                    // Outside edit mode the row has no trailing controls.
                                    null
                                },
                            )
                        }
                    }
                    // The sources and saved-filters sections share one builder; a long press
                    // stores the row so the inspector sheet opens.
                    rowSection("sources", "Sources", uiState.sources, onNavigate, reduceMotion) { inspectedRow = it }
                    rowSection("filters", "Saved filters", uiState.savedFilters, onNavigate, reduceMotion) { inspectedRow = it }
                    // Copied to a local so the null check smart-casts inside the item lambda.
                    val hidden = uiState.hidden
                    if (hidden != null) {
                        item(key = "hidden") {
                            // The hidden row has no divider and no long-press action, and it is
                            // set 16 dp below the sections above it.
                            CompactLibraryRow(
                                row = hidden,
                                onClick = { onNavigate(hidden.destination) },
                                modifier = libraryRowAnimation(reduceMotion).padding(top = 16.dp),
                            )
                        }
                    }
                    // The entry has an empty title and only an action label; tapping it raises the
                    // sheet flag.
                    if (developerOptions != null && !uiState.loading) {
                        item(key = "developer-options") {
                            CompactSectionHeader(
                                title = "",
                                actionLabel = "Developer options",
                                onActionClick = { developerOptionsSheetVisible = true },
                            )
                        }
                    }
                }
            }
        }
    }
    // Both the flag and the content lambda must be present; closing the sheet clears the flag.
    if (developerOptionsSheetVisible && developerOptions != null) {
        CompactSheetScaffold(
            onClose = { developerOptionsSheetVisible = false },
        ) {
            // The sheet content scrolls vertically, so tall developer options fit inside it.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp)
                    .testTag("ui-shell:compact-select:developer-options-sheet"),
                contentAlignment = Alignment.TopCenter,
            ) {
                developerOptions()
            }
        }
    }
    // Copied to a local so the null check smart-casts for the sheet callbacks.
    val inspected = inspectedRow
    if (inspected != null) {
        // Choosing a row action clears inspectedRow before dispatching, so the sheet closes;
        // inspector actions are sent with the row's itemId and leave the sheet open.
        CompactLibraryRowInspectorSheet(
            inspected,
            { inspectedRow = null },
            { action: CompactSelectAction ->
                inspectedRow = null
                onAction(CompactLibraryAction.Row(action))
            },
            { action: CompactListInspectorAction -> onAction(CompactLibraryAction.Inspector(inspected.itemId, action)) },
        )
    }
}

/**
 * Adds nothing for an empty list, so no empty header appears. Otherwise it adds a header keyed
 * "key-header" and rows keyed "key:itemId", which keeps keys distinct across sections that share
 * this builder. Rows after the first draw a divider, and only rows with actions respond to a long
 * press.
 */
private fun LazyListScope.rowSection(
    key: String,
    title: String,
    rows: List<CompactLibraryRowUiModel>,
    onNavigate: (CompactDestination) -> Unit,
    reduceMotion: Boolean,
    onInspect: (CompactLibraryRowUiModel) -> Unit,
) {
    if (rows.isEmpty()) return
    item(key = "$key-header") {
        CompactSectionHeader(title, libraryRowAnimation(reduceMotion))
    }
    itemsIndexed(
        items = rows,
        key = { _, row -> "$key:${row.itemId}" },
    ) { index, row ->
        CompactLibraryRow(
            row = row,
            onClick = { onNavigate(row.destination) },
            modifier = libraryRowAnimation(reduceMotion),
            showDivider = index > 0,
            onLongClick = if (row.actions != null) ({ onInspect(row) }) else null,
        )
    }
}

/**
 * Shows reorder and unpin buttons for one pinned row. A missing arrow is replaced by a 44 dp empty
 * box, so the unpin button stays in the same spot on every row. The arrows send MovePinned with a
 * step of -1 or +1, and unpin sends a TogglePin row action.
 */
@Composable
private fun CompactPinnedEditControls(
    row: CompactLibraryRowUiModel,
    canMoveUp: Boolean,
    canMoveDown: Boolean,
    onAction: (CompactLibraryAction) -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        if (canMoveUp) {
            CompactLibraryIconButton(
                LibraryIcons.arrowUpIcon,
                "Move ${row.title} up",
                { onAction(CompactLibraryAction.MovePinned(row.itemId, -1)) },
                CompactLibraryRowTags.pinnedUpTag(row.itemId),
                iconSize = 20,
            )
        } else {
            // A placeholder of the same size as a button, so the first row keeps its alignment.
            Box(Modifier.size(44.dp))
        }
        if (canMoveDown) {
            CompactLibraryIconButton(
                LibraryIcons.arrowDownIcon,
                "Move ${row.title} down",
                { onAction(CompactLibraryAction.MovePinned(row.itemId, 1)) },
                CompactLibraryRowTags.pinnedDownTag(row.itemId),
                iconSize = 20,
            )
        } else {
            // A placeholder of the same size as a button, so the last row keeps its alignment.
            Box(Modifier.size(44.dp))
        }
        CompactLibraryIconButton(
            AppIcons.pushPinSlash(),
            "Unpin ${row.title}",
            { onAction(CompactLibraryAction.Row(CompactSelectAction.TogglePin(row.itemId))) },
            CompactLibraryRowTags.pinnedUnpinTag(row.itemId),
            iconSize = 20,
        )
    }
}

/**
 * Adds up to four fixed collection tiles in this order, each only when its model is non-null. A
 * tile draws a top divider only when a tile above it is present, so the first visible tile never
 * starts with a line. All tracks, inbox and captured open a Tracks destination built from the
 * tile's id and title, while all playlists opens the AllPlaylists destination.
 */
private fun LazyListScope.compactLibraryCollectionRows(
    uiState: CompactLibraryRootUiModel,
    onNavigate: (CompactDestination) -> Unit,
) {
    val allTracks = uiState.allTracks
    if (allTracks != null) {
        // The first tile never draws a divider and is the only one filled with a gradient brush.
        item(key = "all-tracks") {
            CompactLibraryCollectionRow(
                collection = allTracks,
                glyph = "\u266b",
                brush = Brush.linearGradient(
                    listOf(LibraryColors.gradientStart, DesignSystemColorTokens.Accent.secondary),
                ),
                testTag = "compact-library-tile-all",
                showDivider = false,
                onClick = { onNavigate(CompactDestination.Tracks(allTracks.itemId, allTracks.title)) },
            )
        }
    }
    val allPlaylists = uiState.allPlaylists
    if (allPlaylists != null) {
        item(key = "all-playlists") {
            // Draws a divider only when the all-tracks tile is shown above it.
            CompactLibraryCollectionRow(
                collection = allPlaylists,
                glyph = "\u2261",
                brush = SolidColor(LibraryColors.tileBackground),
                testTag = "compact-library-tile-all-playlists",
                showDivider = uiState.allTracks != null,
                onClick = { onNavigate(CompactDestination.AllPlaylists) },
            )
        }
    }
    val inbox = uiState.inbox
    if (inbox != null) {
        item(key = "inbox") {
            // Draws a divider when either of the first two tiles is shown.
            CompactLibraryCollectionRow(
                collection = inbox,
                glyph = "\u2193",
                brush = SolidColor(LibraryColors.tileBackground),
                testTag = "compact-library-tile-inbox",
                showDivider = uiState.allTracks != null || uiState.allPlaylists != null,
                onClick = { onNavigate(CompactDestination.Tracks(inbox.itemId, inbox.title)) },
            )
        }
    }
    val captured = uiState.captured
    if (captured != null) {
        item(key = "captured") {
            // Uses the same divider condition as the inbox tile.
            CompactLibraryCollectionRow(
                collection = captured,
                glyph = "+",
                brush = SolidColor(LibraryColors.tileBackground),
                testTag = "compact-library-tile-captured",
                showDivider = uiState.allTracks != null || uiState.allPlaylists != null,
                onClick = { onNavigate(CompactDestination.Tracks(captured.itemId, captured.title)) },
            )
        }
    }
}

/**
 * Shows the add-source card: a tappable rounded card with an icon tile, a title, a hint and a
 * chevron.
 */
@Composable
private fun CompactAddSourceCard(onClick: () -> Unit) {
    // Padding before the clip and clickable sets the card's outer margin; the padding after them
    // sets the inner spacing inside the clickable area.
    Row(
        modifier = Modifier
            .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 8.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(LibraryColors.cardBackground)
            .designSystemClickable(role = Role.Button, onClick = onClick)
            .padding(16.dp)
            .testTag("compact-library-add-source"),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(LibraryColors.tileBackground),
            contentAlignment = Alignment.Center,
        ) {
            TangleIcon(AppIcons.Plus, null, Modifier.size(20.dp), tint = LibraryColors.textPrimary)
        }
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            TangleText(
                "Add a source",
                style = AppTheme.typography.titleSmall,
                color = LibraryColors.textPrimary,
            )
            TangleText(
                "Connect a platform or add a music folder to start your library.",
                style = AppTheme.typography.bodySmall,
                color = LibraryColors.textSecondary,
            )
        }
        TangleIcon(LibraryIcons.chevronRightIcon, null, Modifier.size(20.dp), tint = LibraryColors.chevron)
    }
}

/**
 * Draws one collection tile. It builds a detail line from an optional count of items to save and a
 * subtitle, where a sync or restore label takes the place of the count label. The detail row is
 * drawn only when that line has text.
 */
@Composable
private fun CompactLibraryCollectionRow(
    collection: CompactLibraryTileUiModel,
    glyph: String,
    brush: Brush,
    testTag: String,
    showDivider: Boolean,
    onClick: () -> Unit,
) {
    val countLabel = rememberCompactSelectCountLabel(collection.itemId, collection.countLabel)
    // When this returns a label, it replaces the count label in the subtitle.
    val syncingLabel = syncStatusLabel(collection.isSyncing, collection.isRestoring)
    val subtitle = syncingLabel ?: countLabel?.let { formatCountLabel(it, collection.countNoun) }
    // Counts of zero or below become null, so no "to save" part is shown for them.
    val toSave = collection.toSaveCount?.takeIf { it > 0 }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 64.dp)
            .then(if (showDivider) Modifier.compactLibraryDivider() else Modifier)
            .designSystemClickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .testTag(testTag),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(48.dp)
                .clip(RoundedCornerShape(6.dp))
                .background(brush),
            contentAlignment = Alignment.Center,
        ) {
            TangleText(
                glyph,
                style = AppTheme.typography.headline.copy(fontSize = 18.sp, lineHeight = 24.sp),
                color = LibraryColors.textPrimary,
            )
        }
        Column(modifier = Modifier.weight(1f)) {
            TangleText(
                collection.title,
                style = AppTheme.typography.bodyLarge.copy(lineHeight = 24.sp),
                color = LibraryColors.textPrimary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // With a to-save count of 3 and a subtitle, the line reads "3 to save" in the to-save
            // colour, then a separator, then the subtitle; with only one of the two, just that
            // part appears.
            val details = buildAnnotatedString {
                if (toSave != null) {
                    withStyle(SpanStyle(color = LibraryColors.toSave)) {
                        append("$toSave to save")
                    }
                    if (subtitle != null) {
                        // The separator is added only when both parts are present.
                        append(" \u00b7 ")
                    }
                }
                if (subtitle != null) {
                    append(subtitle)
                }
            }
            // When neither part exists, the whole detail row is left out and the tile shows only
            // its title.
            if (details.isNotEmpty()) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (syncingLabel != null) {
                        // The syncing icon appears only beside a sync label and is paused under
                        // reduced motion.
                        CompactSyncingIcon(paused = LocalReducedMotion.current)
                    }
                    TangleText(
                        details,
                        modifier = if (toSave != null) Modifier.testTag("compact-library-captured-to-save") else Modifier,
                        style = AppTheme.typography.labelMedium.copy(fontSize = 13.sp, lineHeight = 18.sp),
                        color = LibraryColors.textSecondary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
        TangleIcon(LibraryIcons.chevronRightIcon, null, Modifier.size(20.dp), tint = LibraryColors.chevron)
    }
}

/**
 * Draws the avatar button: a 44 dp circular touch target with a 32 dp circle inside it. The inner
 * circle shows the initials, or a user icon when there are none. Any avatar image is drawn after
 * that content in the same Box, so it covers the initials or icon at the same size.
 */
@Composable
fun CompactAvatarButton(
    initials: String?,
    onClick: () -> Unit,
    avatarImage: (@Composable (Modifier) -> Unit)? = null,
) {
    Box(
        modifier = Modifier
            .size(44.dp)
            .clip(CircleShape)
            .designSystemClickable(role = Role.Button, onClick = onClick)
            .semantics { contentDescription = "You: settings, help and account" }
            .testTag("compact-library-avatar"),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = Modifier
                .size(32.dp)
                .clip(CircleShape)
                .background(LibraryColors.avatarBackground),
            contentAlignment = Alignment.Center,
        ) {
            if (initials != null) {
                TangleText(
                    initials,
                    style = AppTheme.typography.labelLarge,
                    color = LibraryColors.avatarContent,
                )
            } else {
                TangleIcon(AppIcons.user(), null, Modifier.size(18.dp), tint = LibraryColors.avatarContent)
            }
            // Drawn last in the Box, so when it is given it sits on top of the fallback content.
            avatarImage?.invoke(
                Modifier
                    .size(32.dp)
                    .clip(CircleShape)
                    .testTag("compact-library-avatar-image"),
            )
        }
    }
}

/**
 * Shows the loading mark while loading and fades it out over 200 ms when loading ends, with no
 * enter animation. The mark is first aligned to the centre of its box, then moved so its centre
 * lands on the centre of the window.
 */
@Composable
private fun BoxScope.CompactLibraryLoadingMark(loading: Boolean) {
    val windowSize = LocalWindowInfo.current.containerSize
    // Written in onPlaced and read in the graphics layer, so a new offset redraws the mark without
    // recomposing it.
    val centerOffset = remember { mutableStateOf(Offset.Zero) }
    AnimatedVisibility(
        visible = loading,
        modifier = Modifier
            .align(Alignment.Center)
            // Shifts the mark so it sits at the centre of the window rather than of its box.
            .onPlaced { coordinates ->
                val markCenter = coordinates.positionInWindow() +
                    Offset(coordinates.size.width / 2f, coordinates.size.height / 2f)
                // The offset is the window centre minus the mark's centre in window coordinates.
                // With a 1080 by 2400 window and the mark centred at (540, 1500), the offset is
                // (0, -300), which moves the mark up 300 px.
                centerOffset.value = Offset(windowSize.width / 2f, windowSize.height / 2f) - markCenter
            }
            .graphicsLayer {
                translationX = centerOffset.value.x
                translationY = centerOffset.value.y
            },
        enter = EnterTransition.None,
        exit = fadeOut(tween(200)),
    ) {
        CompactLoadingMark(
            Modifier
                .semantics { contentDescription = "Loading your library" }
                .testTag("compact-library-loading"),
            !loading,
        )
    }
}

/**
 * Gives a list item fade-in, fade-out and placement animations. Under reduced motion the fades
 * shorten from 200 to 80 ms and the placement spec is null, so items jump to their new positions
 * instead of sliding.
 */
private fun LazyItemScope.libraryRowAnimation(reduceMotion: Boolean): Modifier =
    Modifier.animateItem(
        fadeInSpec = tween(if (reduceMotion) 80 else 200, easing = DesignSystemMotionTokens.ListItems.easing),
        placementSpec = if (reduceMotion) null else tween(200, easing = DesignSystemMotionTokens.ListItems.easing),
        fadeOutSpec = tween(if (reduceMotion) 80 else 200, easing = DesignSystemMotionTokens.ListItems.easing),
    )
