/*
 * Renders the rows of a sync review screen: a one-line card for each folder change, and for each
 * playlist change a three-column card (Tangle side, source side, result) that can expand into a
 * lazy list of track rows with the same three columns. Undo, exclude and restore, track matching
 * and striping come from composition locals (LocalSyncReviewActions, LocalMatchingCallbacks,
 * LocalRowHover, LocalItemSpacing), so they appear only when a caller supplies them. Conflict
 * choices and resolve requests leave through callback parameters, and the caller owns expansion
 * through expanded and onToggleExpanded. Each track row keeps its own hover, focus and menu state,
 * reset whenever the displayed track id changes.
 */
package com.velnoro.app.ui.shell.syncresolve

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.velnoro.p3.domain.core.ImageItem
import com.velnoro.p3.domain.core.Metadata
import com.velnoro.p3.domain.sync.merge.ConflictResolution
import com.velnoro.p3.domain.sync.merge.FolderChange
import com.velnoro.p3.domain.sync.merge.FolderChangeType
import com.velnoro.p3.domain.sync.merge.PlaylistChange
import com.velnoro.p3.domain.sync.merge.TrackChange
import com.velnoro.p3.domain.sync.merge.TrackViewFilter
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.TangleTokens
import com.velnoro.p3.ui.designsystem.components.TangleButton
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleButtonSize
import com.velnoro.p3.ui.designsystem.components.TangleButtonTone
import com.velnoro.p3.ui.designsystem.components.TangleIcon
import com.velnoro.p3.ui.designsystem.components.TangleRadioButton
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.music.ui.designsystem.icons.TangleIconSize
import com.velnoro.p3.ui.designsystem.modifiers.tangleClickable
import com.velnoro.trackmatch.ui.shell.combine.TrackMatchControl
import com.velnoro.trackmatch.ui.shell.combine.TrackMatchRequest
import com.velnoro.app.ui.shell.library.LibraryTrackArtwork
import com.velnoro.p3.ui.tags.tagDisplayName
import com.velnoro.p3.ui.tags.tagKindOf
import com.velnoro.p3.ui.testtags.TestTags
import org.jetbrains.compose.resources.painterResource
import lanvera.composeapp.generated.resources.Res
import lanvera.composeapp.generated.resources.track_artwork_placeholder

/**
 * Lower bound used by clampContentWidth, and the default value of LocalItemSpacing.
 */
private val MaxContentWidth: Dp = 432.dp

private val RowHorizontalPadding: Dp = 24.dp

/**
 * Height of the folder card and of the playlist header row. clampContentWidth also subtracts it.
 */
private val RowHeight: Dp = 64.dp

/**
 * Fixed height of each track row inside an expanded playlist.
 */
private val TrackRowHeight: Dp = 48.dp

/**
 * Used here as the square size of track artwork, so a cell with artwork is at least 48dp wide on
 * its left side.
 */
val MinTouchSize: Dp = 48.dp

/**
 * Fixed width given to the TrackMatchControl rendered by syncReviewMatchTrailing.
 */
private val MatchColumnWidth: Dp = 180.dp

/**
 * SyncReviewExpandedTracks reads this as the maximum height of its LazyColumn. Without a provider,
 * the track list can grow to 432dp before it scrolls.
 */
val LocalItemSpacing = compositionLocalOf { MaxContentWidth }

/**
 * Subtracts the header row height and the horizontal padding from the available width, then raises
 * the result to at least MaxContentWidth. For example, 600dp gives 600 − 64 − 24 = 512dp, and
 * 400dp gives 312dp, which is raised to 432dp.
 */
fun clampContentWidth(available: Dp): Dp =
    (available - RowHeight - RowHorizontalPadding).coerceAtLeast(MaxContentWidth)

@Composable
fun SyncReviewFolderRow(change: FolderChange) {
    // The mapping is exhaustive over FolderChangeType, so a new folder change type must get a
    // SyncReviewOperation here before this compiles.
    val operation = when (change.type) {
        FolderChangeType.Added -> SyncReviewOperation.Added
        FolderChangeType.Removed -> SyncReviewOperation.Removed
        FolderChangeType.Renamed -> SyncReviewOperation.Renamed
        FolderChangeType.Moved -> SyncReviewOperation.Moved
    }
    // Renames show "old → new". A null previousName becomes an empty string, which leaves just "→
    // name".
    val label = if (change.type === FolderChangeType.Renamed) {
        "${change.previousName.orEmpty()} → ${change.name}"
    } else {
        change.name
    }
    val shape = RoundedCornerShape(TangleDesignSystem.radii.medium)
    // Clipping comes before the background and border so that both follow the rounded shape.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(RowHeight)
            .clip(shape)
            .background(TangleTokens.Semantic.Background.Surface.primary)
            .border(TangleDesignSystem.strokes.thin, TangleTokens.Semantic.Border.Neutral.primary, shape)
            .padding(horizontal = TangleDesignSystem.spacing.large),
        horizontalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.small),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TangleIcon(
            icon = AppIcons.folder,
            contentDescription = null,
            size = TangleIconSize.Icon24,
        )
        // The weight lets the text column take the remaining width, which keeps the badge pinned
        // to the right edge.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.tiny),
        ) {
            TangleText(
                text = label,
                style = TangleDesignSystem.typography.bodyStrong,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            TangleText(
                text = changeWord,
                style = TangleDesignSystem.typography.caption,
                color = TangleTokens.Semantic.Text.Neutral.tertiary,
            )
        }
        SyncReviewOperationBadge(operation = operation)
    }
}

@Composable
fun SyncReviewPlaylistRow(
    change: PlaylistChange,
    expanded: Boolean,
    trackView: TrackViewFilter,
    onToggleExpanded: () -> Unit,
    onResolvePlaylistConflict: (ConflictResolution) -> Unit,
    onResolveConflict: () -> Unit,
    onResolveTrackConflict: (String, List<Metadata>) -> Unit,
) {
    // Drives the highlighted border here, and it also decides the status text in the result cell.
    val conflicted = change.isConflicted()
    val shape = RoundedCornerShape(TangleDesignSystem.radii.medium)
    val borderColor = if (conflicted) TangleTokens.Semantic.Border.Highlight.primary else TangleTokens.Semantic.Border.Neutral.primary
    val conflict = change.conflict
    // The two conflict options are read by position: the first option is treated as the Tangle
    // side and the second as the source side. getOrNull yields null when fewer than two options
    // exist, and that source radio then does nothing.
    val tangleResolution = conflict?.options?.firstOrNull()?.resolution
    val sourceResolution = conflict?.options?.getOrNull(1)?.resolution
    // The source name becomes clickable only when the playlist has a source link and also exists
    // in the source.
    val showResolveConflict = change.hasSourceLink() && change.existsInSource()
    // The outer Box clips the whole card, including the expanded tracks, to the rounded shape. The
    // border is added later as an overlay sized to this Box.
    Box(modifier = Modifier.fillMaxWidth().clip(shape).testTag(TestTags.syncPlaylist(change.id))) {
        Column(modifier = Modifier.fillMaxWidth()) {
            // A click anywhere on the header row toggles expansion. The radio buttons and the
            // clickable source name handle their own clicks on top of this.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(RowHeight)
                    .pointerHoverIcon(PointerIcon.Hand)
                    .tangleClickable(onClick = onToggleExpanded),
            ) {
                val mirrorOperation = change.tangleStatus()?.toSyncReviewOperation()
                // A side counts as chosen when the conflict's selected resolution equals that
                // side's option. Its cell then gets the selection background and a checked radio.
                val keptOnMirror = conflict != null && conflict.selected == tangleResolution
                SyncReviewPlaylistSourceCell(
                    name = change.tangleName,
                    sourceKindText = tagDisplayName(tagKindOf(change.kind)),
                    isLocal = change.existsInTangle(),
                    operation = mirrorOperation,
                    isResolveOption = keptOnMirror,
                    isConflict = conflict != null,
                    onSelect = { if (tangleResolution != null) onResolvePlaylistConflict(tangleResolution) },
                    modifier = Modifier.weight(1f).fillMaxHeight(),
                    accessibilityLabel = "Use Tangle version",
                )
                val inventoryOperation = change.sourceStatus()?.toSyncReviewOperation()
                val keptOnInventory = conflict != null && conflict.selected == sourceResolution
                SyncReviewPlaylistSourceCell(
                    name = change.sourceName,
                    sourceKindText = tagDisplayName(tagKindOf(change.kind)),
                    isLocal = change.existsInSource(),
                    operation = inventoryOperation,
                    isResolveOption = keptOnInventory,
                    isConflict = conflict != null,
                    onSelect = { if (sourceResolution != null) onResolvePlaylistConflict(sourceResolution) },
                    modifier = Modifier.weight(1f).fillMaxHeight().withBottomDivider(),
                    onNameClick = if (showResolveConflict) onResolveConflict else null,
                    accessibilityLabel = "Use source version",
                )
                SyncReviewPlaylistResultCell(
                    change = change,
                    expanded = expanded,
                    modifier = Modifier.weight(1f).fillMaxHeight().withBottomDivider(),
                )
            }
            // The track list is composed only while expanded, so collapsed playlists never build
            // track rows or run trackList.
            if (expanded) SyncReviewExpandedTracks(change, trackView, onResolveTrackConflict)
        }
        // Declared last, so it draws above the header and track list. Its matchParentSize spans
        // the expanded height, which keeps one border around the whole card.
        Box(
            modifier = Modifier
                .matchParentSize()
                .border(TangleDesignSystem.strokes.thin, borderColor, shape),
        )
    }
}

@Composable
private fun SyncReviewPlaylistSourceCell(
    name: String,
    sourceKindText: String,
    isLocal: Boolean,
    operation: SyncReviewOperation?,
    isResolveOption: Boolean,
    isConflict: Boolean,
    onSelect: () -> Unit,
    modifier: Modifier = Modifier,
    onNameClick: (() -> Unit)? = null,
    accessibilityLabel: String = name,
) {
    Row(
        modifier = modifier
            .background(if (isResolveOption) TangleTokens.Palette.Selection.background else TangleTokens.Semantic.Background.Surface.primary)
            .padding(horizontal = TangleDesignSystem.spacing.large, vertical = TangleDesignSystem.spacing.small),
        horizontalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.small),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // For conflicts a radio replaces the kind icon. The radio carries the accessibility label,
        // since it is the only control that picks a side.
        if (isConflict) {
            TangleRadioButton(
                selected = isResolveOption,
                onClick = onSelect,
                modifier = Modifier.semantics { contentDescription = accessibilityLabel },
            )
        } else {
            TangleIcon(
                icon = if (sourceKindText == "Playlist") AppIcons.playlist else AppIcons.tag,
                contentDescription = null,
                size = TangleIconSize.Icon24,
            )
        }
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.tiny)) {
            // When the playlist does not exist on this side, the name and kind lines are replaced
            // by a single disabled placeholder line.
            if (isLocal) {
                // The hover state is remembered per cell. The underline appears only when the name
                // is clickable and hovered.
                val interactionSource = remember { MutableInteractionSource() }
                val isHovered by interactionSource.collectIsHoveredAsState()
                TangleText(
                    text = name,
                    modifier = if (onNameClick != null) {
                        Modifier
                            .hoverable(interactionSource)
                            .pointerHoverIcon(PointerIcon.Hand)
                            .tangleClickable(onClick = onNameClick)
                    } else {
                        Modifier
                    },
                    style = TangleDesignSystem.typography.bodyStrong.copy(
                        textDecoration = if (onNameClick != null && isHovered) TextDecoration.Underline else TextDecoration.None,
                    ),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                TangleText(
                    text = sourceKindText,
                    style = TangleDesignSystem.typography.caption,
                    color = TangleTokens.Semantic.Text.Neutral.tertiary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            } else {
                TangleText(
                    text = DefaultTrackLabel,
                    style = TangleDesignSystem.typography.body,
                    color = TangleTokens.Semantic.Text.Neutral.disabled,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // A null operation means this side has no change status, so no badge is shown.
        if (operation != null) {
            SyncReviewOperationBadge(operation = operation)
        }
    }
}

@Composable
private fun SyncReviewPlaylistResultCell(change: PlaylistChange, expanded: Boolean, modifier: Modifier = Modifier) {
    val conflicted = change.isConflicted()
    // Order sets precedence: on-hold wins over conflicted, and only a change that is neither shows
    // its own result label. For example, a change that is both on hold and conflicted shows
    // holdLabel in the disabled color.
    val statusText = when {
        change.isOnHold() -> holdLabel
        conflicted -> ignoredLabel
        else -> change.resultLabel()
    }
    val statusColor = when {
        change.isOnHold() -> TangleTokens.Semantic.Text.Neutral.disabled
        conflicted -> TangleTokens.Semantic.Text.Warning.primary
        else -> TangleTokens.Semantic.Text.Neutral.primary
    }
    Row(
        modifier = modifier
            .background(TangleTokens.Semantic.Background.Surface.primary)
            .padding(horizontal = TangleDesignSystem.spacing.large, vertical = TangleDesignSystem.spacing.small),
        horizontalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.small),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TangleText(
            text = statusText,
            modifier = Modifier.weight(1f),
            style = TangleDesignSystem.typography.label,
            color = statusColor,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Undo appears only when a LocalSyncReviewActions provider exists and its canUndo accepts
        // this change. Without a provider, no undo is offered.
        val executionContext = LocalSyncReviewActions.current
        if (executionContext != null && executionContext.canUndo(change)) {
            TangleButton(
                label = undoLabel,
                onClick = { executionContext.onUndo(change) },
                modifier = Modifier.testTag(TestTags.syncUndo(change.id)),
                size = TangleButtonSize.ExtraSmall,
                appearance = TangleButtonAppearance.Link,
                tone = TangleButtonTone.Neutral,
                icon = AppIcons.arrowCounterClockwise,
                trailingIcon = null,
                maxLines = 1,
            )
        }
        // The caret reflects the expanded flag passed in. Its description comes from
        // toggleDescription, because the icon itself does not handle clicks.
        TangleIcon(
            icon = if (expanded) AppIcons.caretUp else AppIcons.caretDown,
            contentDescription = toggleDescription(expanded),
            size = TangleIconSize.Icon20,
            tint = TangleTokens.Semantic.Icon.Neutral.secondary,
        )
    }
}

@Composable
private fun SyncReviewExpandedTracks(
    change: PlaylistChange,
    trackView: TrackViewFilter,
    onResolveTrackConflict: (String, List<Metadata>) -> Unit,
) {
    // Groups are built for the chosen filter each time this recomposes, so switching trackView
    // rebuilds the list.
    val groups = change.trackList(trackView)
    // The empty message appears only when nothing is listed and either the filter is All or the
    // contents have an order. Otherwise an empty filtered view falls through to a LazyColumn with
    // no items.
    if (groups.entries.isEmpty() && (trackView == TrackViewFilter.All || change.contents.hasOrder)) {
        TangleText(
            text = emptyTracksLabel(change.contents.hasOrder),
            modifier = Modifier.padding(TangleDesignSystem.spacing.large),
            style = TangleDesignSystem.typography.body,
            color = TangleTokens.Semantic.Text.Neutral.tertiary,
        )
        return
    }
    // Editability decides whether source titles in the rows can trigger onResolveTrackConflict.
    val actionsByKey = change.isEditable()
    val matchHover = LocalRowHover.current
    // The height cap comes from LocalItemSpacing, so a long playlist scrolls inside the card
    // instead of pushing the page.
    LazyColumn(
        modifier = Modifier.fillMaxWidth().heightIn(max = LocalItemSpacing.current),
    ) {
        // entry.key is the stable item key, and LazyColumn rejects duplicate keys, so each key
        // must appear once per list. Striping shades odd indexes (the 2nd, 4th and so on) only
        // while LocalRowHover is true.
        itemsIndexed(groups.entries, key = { _, entry -> entry.key }) { index, entry ->
            SyncReviewTrackRow(
                change,
                entry.tangle,
                entry.source,
                entry.result,
                matchHover && index % 2 == 1,
                actionsByKey,
                onResolveTrackConflict,
            )
        }
    }
}

@Composable
private fun SyncReviewTrackRow(
    change: PlaylistChange,
    tangleChange: TrackChange?,
    sourceChange: TrackChange?,
    resultChange: TrackChange?,
    striped: Boolean,
    canResolve: Boolean,
    onResolveTrackConflict: (String, List<Metadata>) -> Unit,
) {
    val background = if (striped) TangleTokens.Semantic.Background.Surface.secondary else TangleTokens.Semantic.Background.Surface.primary
    // Cells are derived once per TrackChange instance and recomputed only when that instance
    // changes.
    val tangleCells = tangleChange?.let { remember(it) { syncReviewTrackCells(it) } }
    val sourceCells = sourceChange?.let { remember(it) { syncReviewTrackCells(it) } }
    val resultCells = resultChange?.let { remember(it) { syncReviewTrackCells(it) } }
    // Without a result of its own, the row shows the source side's result, else the Tangle side's.
    val resultCell = resultCells?.result ?: (sourceCells ?: tangleCells)?.result
    // The row's identity, and the target of its actions, is the result change when present, then
    // the source change, then the Tangle change. A row with none of the three has no menu and no
    // match button.
    val displayChange = resultChange ?: sourceChange ?: tangleChange
    val hover = remember { MutableInteractionSource() }
    val isHovered by hover.collectIsHoveredAsState()
    var hasFocus by remember { mutableStateOf(false) }
    // Keyed on the displayed id, so a reused row that shows a different track starts with both
    // menus closed.
    var menuOffset by remember(displayChange?.id) { mutableStateOf<IntOffset?>(null) }
    var menuExpanded by remember(displayChange?.id) { mutableStateOf(false) }
    // Action state comes from LocalSyncReviewActions. Without that provider it is null, which
    // turns off the menus and the match button.
    val resolveAction = displayChange?.let { LocalSyncReviewActions.current?.trackActionState?.invoke(change, it) }
    val hasMenu = resolveAction?.hasMenu ?: false
    // The match button appears only while the row is hovered or focused, and only if the action
    // state both shows actions and is actionable.
    val showMatch = (isHovered || hasFocus) && resolveAction != null && resolveAction.showsActions && resolveAction.isActionable
    // The context menu needs an actionable track that is neither pending nor already resolved.
    // Menu availability alone is not enough.
    val showContextMenu = hasMenu && displayChange != null && resolveAction != null &&
        resolveAction.isActionable && !resolveAction.isPending && !resolveAction.isResolved
    Box(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(TrackRowHeight)
                .background(background)
                .onFocusChanged { hasFocus = it.hasFocus }
                .hoverable(hover)
                .focusable(interactionSource = hover)
                .then(if (displayChange != null) Modifier.testTag(TestTags.syncRow(displayChange.id)) else Modifier)
                .then(
                    if (hasMenu) {
                        // Opening the context menu at the pointer closes the dropdown first. The
                        // two menus are never open together.
                        Modifier.contextMenuTrigger { offset ->
                            menuExpanded = false
                            menuOffset = offset
                        }
                    } else {
                        Modifier
                    },
                ),
        ) {
            // Each side shows only its own part of its own change: the Tangle cell from the Tangle
            // change and the source cell from the source change.
            SyncReviewTrackCellView(tangleCells?.tangle, Modifier.weight(1f).fillMaxHeight())
            val sourceCell = sourceCells?.source
            // The source title becomes a resolve link only when the playlist is editable and a
            // source change exists. It reports that change's trackKey and metadata.
            val onSourceClick: (() -> Unit)? = if (canResolve && sourceChange != null) {
                { onResolveTrackConflict(sourceChange.trackKey, sourceChange.metadata) }
            } else {
                null
            }
            SyncReviewTrackCellView(sourceCell, Modifier.weight(1f).fillMaxHeight().withBottomDivider(), onSourceClick)
            val matchTrailing = resultCell?.let { syncReviewMatchTrailing(it) }
            // The operation badge gives way to the match button whenever showMatch is true, and
            // also when the action state hides actions.
            val showOperationBadge = (resolveAction == null || resolveAction.showsActions) && !showMatch
            val actions = LocalSyncReviewActions.current
            SyncReviewTrackCellView(
                resultCell,
                Modifier.weight(1f).fillMaxHeight().withBottomDivider(),
                trailing = {
                    Box(
                        modifier = if (resolveAction != null) {
                            // With action state present, the trailing area keeps a minimum width
                            // so the row does not shift when the match button appears and
                            // disappears.
                            Modifier.widthIn(min = TangleTokens.Sizes.Match.minWidth)
                        } else {
                            Modifier
                        },
                        contentAlignment = Alignment.CenterEnd,
                    ) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.extraSmall),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            matchTrailing?.invoke()
                            // The match button stays visible after hover ends while the track is
                            // pending or resolved, so that state remains on screen.
                            if (displayChange != null &&
                                (resolveAction?.isPending == true || resolveAction?.isResolved == true || showMatch)
                            ) {
                                SyncReviewMatchButton(
                                    change,
                                    displayChange,
                                    showMatch,
                                    highlighted = showMatch,
                                    operationLabel = resultCell?.operation?.let { operationLabel(it) },
                                )
                            } else if (matchTrailing == null && showOperationBadge) {
                                resultCell?.operation?.let { SyncReviewOperationBadge(operation = it) }
                            }
                            if (hasMenu && displayChange != null) {
                                SyncReviewTrackMenuButton(
                                    displayChange.title ?: fallbackTrackTitle,
                                    displayChange.id,
                                    menuExpanded,
                                    {
                                        // Clearing the offset hides the context menu before the
                                        // dropdown opens, which keeps the two menus exclusive.
                                        menuOffset = null
                                        menuExpanded = true
                                    },
                                    resolveAction?.isExcluded ?: false,
                                    {
                                        menuExpanded = false
                                        // The dropdown closes before the exclude action runs, and
                                        // the call is skipped when no actions provider exists.
                                        actions?.onExcludeTrack?.invoke(change, displayChange)
                                    },
                                    {
                                        menuExpanded = false
                                        actions?.onRestoreTrack?.invoke(change, displayChange)
                                    },
                                    { menuExpanded = false },
                                )
                            }
                        }
                    }
                },
            )
        }
        val rowActions = LocalSyncReviewActions.current
        val contextOffset = menuOffset
        // The context menu needs a stored pointer offset, so it stays closed until a context-menu
        // trigger on the row sets one.
        if (showContextMenu && contextOffset != null && displayChange != null && resolveAction != null) {
            SyncReviewTrackContextMenu(
                resolveAction.isExcluded,
                { rowActions?.onExcludeTrack?.invoke(change, displayChange) },
                { rowActions?.onRestoreTrack?.invoke(change, displayChange) },
                { menuOffset = null },
                TestTags.syncTrackExclude(displayChange.id),
                TestTags.syncTrackRestore(displayChange.id),
                contextOffset,
            )
        }
    }
}

@Composable
private fun SyncReviewTrackCellView(
    cell: SyncReviewTrackCell?,
    modifier: Modifier = Modifier,
    onTitleClick: (() -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
    // Any cell that is not a Track, including null, renders as a placeholder line without artwork.
    val track = cell as? SyncReviewTrackCell.Track
    Row(
        modifier = modifier.padding(end = TangleDesignSystem.spacing.large),
        horizontalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.small),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (track != null) {
            SyncReviewTrackArtwork(track.artwork, Modifier.size(MinTouchSize))
        }
        // Without artwork, start padding takes its place so placeholder text lines up with the
        // cell's edge.
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(start = if (track != null) 0.dp else TangleDesignSystem.spacing.large),
            verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.tiny),
        ) {
            if (track != null) {
                val interactionSource = remember { MutableInteractionSource() }
                val isHovered by interactionSource.collectIsHoveredAsState()
                TangleText(
                    text = track.title ?: DefaultTrackLabel,
                    modifier = if (onTitleClick != null) {
                        Modifier
                            .hoverable(interactionSource)
                            .pointerHoverIcon(PointerIcon.Hand)
                            .tangleClickable(onClick = onTitleClick)
                    } else {
                        Modifier
                    },
                    style = TangleDesignSystem.typography.body.copy(
                        textDecoration = if (onTitleClick != null && isHovered) TextDecoration.Underline else TextDecoration.None,
                    ),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                val subtitle = track.subtitle
                // Blank or null subtitles are dropped, so the row keeps a single line of text.
                if (!subtitle.isNullOrBlank()) {
                    TangleText(
                        text = subtitle,
                        style = TangleDesignSystem.typography.caption,
                        color = TangleTokens.Semantic.Text.Neutral.tertiary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            } else {
                TangleText(
                    text = DefaultTrackLabel,
                    style = TangleDesignSystem.typography.body,
                    color = TangleTokens.Semantic.Text.Neutral.disabled,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // A supplied trailing slot fully replaces the default badge. The result column uses this
        // to show match controls instead.
        if (trailing != null) {
            trailing()
        } else {
            track?.operation?.let { SyncReviewOperationBadge(operation = it) }
        }
    }
}

@Composable
private fun syncReviewMatchTrailing(cell: SyncReviewTrackCell): (@Composable () -> Unit)? =
    syncReviewMatchTrailing(cell.key, cell.title, cell.subtitle)

@Composable
fun syncReviewMatchTrailing(trackKey: String, title: String?, subtitle: String?): (@Composable () -> Unit)? {
    // Each early return yields null, meaning no match column: when no matching callbacks are
    // provided, when the key belongs to no group, or when that group has no match state. The
    // lookups run when the caller composes, not when the returned lambda is invoked.
    val callbacks = LocalMatchingCallbacks.current ?: return null
    val id = callbacks.findGroup(trackKey) ?: return null
    val matches = callbacks.matchState(id) ?: return null
    return {
        TrackMatchControl(
            matches,
            callbacks.searchPlatform,
            { action, track ->
                callbacks.onMatchAction(TrackMatchRequest(action, id, title ?: "", subtitle ?: "", track))
            },
            Modifier.width(MatchColumnWidth),
        )
    }
}

@Composable
fun SyncReviewTrackArtwork(artwork: ImageItem?, modifier: Modifier = Modifier) {
    val shape = RoundedCornerShape(TangleDesignSystem.radii.small)
    // Missing artwork uses the bundled placeholder, cropped and clipped to the same shape as real
    // artwork.
    if (artwork == null) {
        Image(
            painter = painterResource(Res.drawable.track_artwork_placeholder),
            contentDescription = null,
            modifier = modifier.clip(shape),
            contentScale = ContentScale.Crop,
        )
    } else {
        LibraryTrackArtwork(
            artwork = artwork,
            modifier = modifier.clip(shape),
            contentScale = ContentScale.Crop,
            requestMaxPx = 96,
        )
    }
}

@Composable
fun SyncReviewOperationBadge(operation: SyncReviewOperation) {
    // Added, Removed and Renamed each get their own badge palette, while Modified and Moved share
    // the neutral surface and text colors.
    val colors = when (operation) {
        SyncReviewOperation.Added ->
            TangleTokens.Palette.Badge.Added.background to TangleTokens.Palette.Badge.Added.foreground
        SyncReviewOperation.Removed ->
            TangleTokens.Palette.Badge.Removed.background to TangleTokens.Palette.Badge.Removed.foreground
        SyncReviewOperation.Renamed ->
            TangleTokens.Palette.Badge.Renamed.background to TangleTokens.Palette.Badge.Renamed.foreground
        SyncReviewOperation.Modified, SyncReviewOperation.Moved ->
            TangleTokens.Semantic.Background.Surface.neutral to TangleTokens.Semantic.Text.Neutral.secondary
    }
    TangleText(
        text = operationLabel(operation),
        modifier = Modifier
            .clip(RoundedCornerShape(TangleDesignSystem.radii.medium))
            .background(colors.first)
            .padding(
                horizontal = TangleDesignSystem.spacing.extraSmall,
                vertical = TangleDesignSystem.spacing.tiny,
            ),
        style = TangleDesignSystem.typography.caption,
        color = colors.second,
    )
}

fun Modifier.withBottomDivider(): Modifier = drawBehind {
    // The stroke is 1dp, converted to pixels for the current density, so the line keeps the same
    // visual thickness across screens.
    drawLine(
        color = TangleTokens.Semantic.Border.Neutral.subtle,
        start = Offset(0f, 0f),
        end = Offset(0f, size.height),
        strokeWidth = 1.dp.toPx(),
    )
}
