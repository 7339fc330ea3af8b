/*
 * Renders one library track row and chooses the gesture layer that wraps it. It reads the chrome,
 * the host drawer state, the platform and an optional row action from composition locals, and
 * turns them into a long-press intent. That intent and the chrome pick one of three modifier
 * chains: context-menu gestures when a menu source exists, a plain long-press command on other
 * compact chrome, or drag-selection handling otherwise. The chosen chain is appended to the
 * caller's modifier on TableRow, and the row is wrapped in a tooltip area only when the model
 * carries tooltip text.
 */
package com.velnoro.p3.ui.shell.library

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.round
import androidx.compose.ui.unit.toOffset
import com.velnoro.p3.domain.core.TrackSource
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleTableSourceAction
import com.velnoro.p3.ui.designsystem.components.TangleTooltipArea
import com.velnoro.music.ui.designsystem.icons.SourceKind
import com.velnoro.p3.ui.designsystem.tokens.SizeTokens
import com.velnoro.p3.ui.table.TableColumn
import com.velnoro.player.ui.shell.compact.LocalCompactPlatform
import com.velnoro.p3.ui.shell.compact.contextmenu.MenuPreview
import com.velnoro.p3.ui.shell.compact.contextmenu.CompactLongPress
import com.velnoro.p3.ui.shell.compact.contextmenu.CompactLongPressResolver
import com.velnoro.p3.ui.shell.compact.contextmenu.compactContextMenuGestures
import com.velnoro.p3.ui.shell.compact.contextmenu.rememberCompactContextMenuSource
import com.velnoro.mobile.ui.shell.host.ShellChrome
import com.velnoro.mobile.ui.shell.host.ShellChromeLocals
import com.velnoro.mobile.ui.shell.host.LocalShellHostState
import com.velnoro.app.ui.shell.library.LibraryTableRowActions
import com.velnoro.app.ui.shell.library.LibraryTrackRowModel
import com.velnoro.app.ui.shell.library.MutableOffset

/** Optional row action supplied by the hosting screen; null when none is provided. */
val LocalRowAction: ProvidableCompositionLocal<(() -> Unit)?> = staticCompositionLocalOf { null }

@Composable
@Suppress("LongMethod")
fun renderTableRow(
    row: LibraryTrackRowModel,
    columns: List<TableColumn>,
    selected: Boolean = false,
    activeTrackId: Long? = null,
    playbackSources: List<TrackSource> = emptyList(),
    isChild: Boolean = false,
    hasChildren: Boolean = false,
    unavailable: Boolean = false,
    canPlay: Boolean = false,
    expanded: Boolean = false,
    isPlaying: Boolean = false,
    actions: LibraryTableRowActions = LibraryTableRowActions(),
    sourceActions: Map<SourceKind, TangleTableSourceAction> = emptyMap(),
    modifier: Modifier = Modifier,
) {
    // Remembered so hover state survives recomposition; collectIsHoveredAsState reports hover only
    // from interactions emitted into this source, which is handed to TableRow as its
    // interactionSource.
    val rowInteractionSource = remember { MutableInteractionSource() }
    val hovered by rowInteractionSource.collectIsHoveredAsState()
    // Read the latest action lambdas at fire time, never at composition time.
    val onClick by rememberUpdatedState(actions.onClick)
    val onDoubleClick by rememberUpdatedState(actions.onDoubleClick)
    val onContextMenu by rememberUpdatedState(actions.onContextMenu)
    val onOpenDuration by rememberUpdatedState(actions.onPlaylistsClick)
    val onOpenDateAdded by rememberUpdatedState(actions.onTagsClick)
    val onToggleExpand by rememberUpdatedState(actions.onExpandToggle)
    // The drag callbacks are later passed to dragSelectability as getter lambdas, so each call
    // reads the newest callback instead of the one captured when the modifier was built.
    val onDragStart by rememberUpdatedState(actions.onDragStart)
    val onDrag by rememberUpdatedState(actions.onDrag)
    val onDragEnd by rememberUpdatedState(actions.onDragEnd)
    val onDragCancel by rememberUpdatedState(actions.onDragCancel)
    // Used below to convert dp spacing and size tokens into pixels.
    val density = LocalDensity.current
    // True only when the chrome local equals Compact; it both arms the context menu source and
    // selects the gesture branch.
    val isCompact = ShellChromeLocals.chromeLocal.current == ShellChrome.Compact
    val rowAction = LocalRowAction.current
    val host = LocalShellHostState.current
    // With no host state provided, the drawer counts as closed.
    val drawerOpen = host?.drawerOpen ?: false
    val haptic = LocalHapticFeedback.current

    // These four pixel values feed only the dragSelectability branch; the compact branches ignore
    // them.
    val horizontalPadding = with(density) {
        TangleDesignSystem.spacing.cellLeading().toPx()
    }
    val horizontalPaddingEnd = with(density) {
        TangleDesignSystem.spacing.inset.toPx()
    }
    val iconSizePx = with(density) {
        SizeTokens.IconSizes.size16.toPx()
    }
    val iconGapPx = with(density) {
        TangleDesignSystem.spacing.iconGap().toPx()
    }
    // Shared holder for the last press position: the context-menu branch writes it on long click,
    // while the long-press and drag branches and TableRow read it.
    val pressOffset = remember { MutableOffset() }
    // Read and written only by dragSelectability, through the setter and getter lambdas passed to
    // it.
    var menuExpanded by remember { mutableStateOf(false) }
    // Press interaction source for the long-press gestures.
    val pressInteraction = remember { MutableInteractionSource() }
    // Long-press intent resolved from the platform, the drawer state and whether a row action overrides it.
    val platform = LocalCompactPlatform.current
    // Recomputed on every composition; any non-null row action marks the intent as overridden.
    val longPressIntent = CompactLongPressResolver.resolve(
        platform = platform,
        drawerOpen = drawerOpen,
        overridden = rowAction != null,
    )
    // The context menu source is only armed on compact chrome for the Menu intent.
    val contextMenuSource: MenuPreview? = rememberCompactContextMenuSource(
        key = row.trackId,
        enabled = isCompact && longPressIntent == CompactLongPress.Menu,
    )
    // A row action always takes precedence over the resolved intent. The second Offset argument is
    // ignored, so only the rounded position reaches onContextMenu.
    val onLongPress: (IntOffset, Offset) -> Unit = { position, _ ->
        if (rowAction != null) {
            rowAction()
        } else {
            when (longPressIntent) {
                // Both selection intents give a long-press haptic and then call onClick with its
                // first flag set, unlike a plain tap, which passes false for both flags.
                CompactLongPress.ToggleSelection, CompactLongPress.BeginSelection -> {
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    onClick(true, false)
                }
                // For the Menu intent, onContextMenu is only a fallback for when no context menu
                // source was created.
                CompactLongPress.Menu -> if (contextMenuSource == null) onContextMenu(position)
                CompactLongPress.Sheet -> onContextMenu(position)
            }
        }
    }
    // The menu-source check comes first, so it wins over the plain compact branch whenever a
    // source exists.
    val rowGestures =
        if (contextMenuSource != null) {
            Modifier
                .compactContextMenuGestures(
                    menuSource = contextMenuSource,
                    interactionSource = pressInteraction,
                    onClick = { onClick(false, false) },
                    // An accessibility long click has no pointer position: it opens from the row's corner.
                    onLongClick = { press ->
                        val position = press ?: Offset.Zero
                        pressOffset.value = position
                        onLongPress(position.round(), position)
                    },
                    longClickLabel = "${row.title} options",
                )
                .then(contextMenuSource.previewModifier)
        } else if (isCompact) {
            // Compact chrome without a context menu source: plain long-press handling.
            Modifier.longPressCommand(
                row.trackId,
                pressInteraction,
                { pressOffset.value },
                { onClick(false, false) },
                { position -> onLongPress(position, position.toOffset()) },
            )
        } else {
            // The third branch runs only when isCompact is false, so the !isCompact argument is
            // always true here. The two boolean flags tell dragSelectability whether playlist and
            // tag click handlers exist.
            Modifier.dragSelectability(
                row.trackId,
                columns,
                row.sources,
                sourceActions,
                horizontalPadding,
                horizontalPaddingEnd,
                iconSizePx,
                iconGapPx,
                density.density,
                actions.onPlaylistsClick != null,
                actions.onTagsClick != null,
                !isCompact,
                { menuExpanded = it },
                { menuExpanded },
                { pressOffset.value },
                { onClick },
                { onDoubleClick },
                { onContextMenu },
                { onDragStart },
                { onDrag },
                { onDragEnd },
                { onDragCancel },
            )
        }
    // Kept as a lambda so the same TableRow call can be placed inside the tooltip area or on its
    // own. The caller's modifier comes first and the gesture chain is appended after it.
    val rowContent: @Composable () -> Unit = {
        TableRow(
            row = row,
            columns = columns,
            isSelected = selected,
            isActive = activeTrackId == row.trackId,
            isPlaying = isPlaying,
            playbackSources = playbackSources,
            playbackSourceActions = sourceActions,
            isChild = isChild,
            hasChildren = hasChildren,
            isUnavailable = unavailable,
            canPlay = canPlay,
            isExpanded = expanded,
            isHovered = hovered,
            isCompact = isCompact,
            drawerOpen = drawerOpen,
            interactionSource = rowInteractionSource,
            contextMenuSource = contextMenuSource,
            pressOffset = pressOffset,
            onLongPress = onLongPress,
            onClick = onClick,
            onContextMenu = onContextMenu,
            onOpenDuration = onOpenDuration,
            onOpenDateAdded = onOpenDateAdded,
            onToggleExpand = onToggleExpand,
            actions = actions,
            modifier = modifier.then(rowGestures),
        )
    }
    // Copied to a local so the null check smart-casts it for the Text call.
    val tooltip = row.hiddenTooltip
    if (tooltip != null) {
        TangleTooltipArea({ Text(tooltip) }) {
            rowContent()
        }
    } else {
        // No tooltip text: render the row as-is.
        rowContent()
    }
}
