/*
 * Decides what the actions sheet for one compact list row shows: a rename sheet, a set of menu
 * items handed to a host context menu controller, or an inspector sheet with extra action rows
 * below it. The header comes from the row, an explicit header argument and an optional
 * composition-local override. Shared-list rows come from another composition local. Closing goes
 * through a dismissRequested flag that a LaunchedEffect watches, so onDismiss runs only when the
 * rename sheet is not showing. The renameOpen, dismissRequested and overflowOpen states are keyed
 * on row.itemId, so they reset when the sheet is reused for another row.
 */
package com.velnoro.ui.shell.compact.select

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleIcon
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.music.ui.designsystem.icons.TangleIconSize
import com.velnoro.music.ui.designsystem.icons.sourceKindLabel
import com.velnoro.p3.ui.designsystem.modifiers.tangleClickable
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.shell.compact.contextmenu.LocalCompactContextMenuController
import com.velnoro.p3.ui.shell.compact.contextmenu.MenuAction
import com.velnoro.p3.ui.shell.compact.contextmenu.bindMenuItems
import com.velnoro.p3.ui.shell.compact.contextmenu.compactListMenuItems
import com.velnoro.app.ui.shell.compact.library.CompactLibraryLeading
import com.velnoro.tangle.ui.shell.compact.sharedplaylist.SharedListActionRow
import com.velnoro.tangle.ui.shell.compact.sharedplaylist.SharedListActionRowUiModel
import com.velnoro.tangle.ui.shell.compact.sharedplaylist.SharedListActionsUiModel

/** The shared list's action rows for a list id; null where the list is not shared. */
internal fun interface SharedListActionsProvider {
    /**
     * A null result hides all shared rows. It also leaves canSync and the Delete label unaffected,
     * because those checks only look at renameLocked and leave.
     */
    fun actionsFor(itemId: String): SharedListActionsUiModel?
}

/**
 * The default is null, meaning no provider, so sharedList is null and every shared-list branch
 * below is skipped.
 */
internal val LocalSharedListActionsProvider = staticCompositionLocalOf<SharedListActionsProvider?> { null }

/** Lets a host override the sheet header for a given list id. */
val LocalCompactListSheetHeaderOverrides = staticCompositionLocalOf<((String) -> CompactListSheetHeader?)?> { null }

/**
 * The fixed height of every CompactSheetActionRow.
 */
private val ActionRowHeight: Dp = 48.dp

/** Actions sheet for a compact list row: inspector, rename flow, or hand-off to a host context menu. */
@Composable
fun CompactListActionsSheet(
    row: CompactSelectRowUiModel,
    onDismiss: () -> Unit,
    onAction: (CompactSelectAction) -> Unit,
    header: CompactListSheetHeader? = null,
    onOpen: (() -> Unit)? = null,
) {
    // Keyed on itemId, so showing the sheet for a different row starts with rename closed.
    var renameOpen by remember(row.itemId) { mutableStateOf(false) }
    // This is set from three places: dismissThen, the inspector's onDismiss, and the context
    // menu's dismiss callback. Each of them closes through the effect below instead of calling
    // onDismiss directly.
    var dismissRequested by remember(row.itemId) { mutableStateOf(false) }
    // Dismiss once requested, but not while the rename sheet is showing.
    LaunchedEffect(dismissRequested, renameOpen) {
        // The effect restarts when either key changes. For example, if the context menu picks
        // Rename and then reports dismissal, dismissRequested is true but renameOpen is true too,
        // so onDismiss is held back and the rename sheet stays up.
        if (dismissRequested && !renameOpen) {
            onDismiss()
        }
    }
    // This is read on every composition. It is null when no provider is installed or the list is
    // not shared.
    val sharedList = LocalSharedListActionsProvider.current?.actionsFor(row.itemId)
    // The emitted action carries only this row's id and the shared row's kind; other fields of the
    // shared row are dropped.
    val onSharedRow: (SharedListActionRowUiModel) -> Unit = { action ->
        onAction(
            CompactSelectAction.SharedListRow(
                itemId = row.itemId,
                kind = action.kind,
            ),
        )
    }
    val override = LocalCompactListSheetHeaderOverrides.current?.invoke(row.itemId)
    // The override wins on every field except subtitle, where a non-null subtitle from the
    // explicit header is used instead. Example: override subtitle "A" and header subtitle "B" give
    // "B". With no override, the header is used unchanged.
    val mergedHeader =
        override?.copy(subtitle = header?.subtitle ?: override.subtitle) ?: header
    // The rename sheet replaces everything else, and the early return skips both the context menu
    // hand-off and the inspector. Its onDismiss is the caller's, so closing the rename sheet
    // closes the whole sheet without using the flag.
    if (renameOpen) {
        CompactRenameSheet(
            entityName = row.listTypeLabel,
            currentName = row.label,
            syncPlatformName = row.renameSyncsTo,
            onDismiss = onDismiss,
            onRename = { name -> onAction(CompactSelectAction.RenameList(row.itemId, name)) },
        )
        return
    }

    // Each field prefers the merged header and falls back to the row. canSync turns on if either
    // source allows it, but is forced off while a rename-locked shared row exists. Example:
    // row.canSync false, header canSync true and renameLocked null gives true; any non-null
    // renameLocked gives false. The platform name falls back to the label of the same source kind
    // used for sourceKind. openLabel is dropped when there is no onOpen. Delete is hidden when the
    // shared list offers Leave.
    val inspectorState =
        CompactListInspectorState(
            title = row.label,
            subtitle = mergedHeader?.subtitle ?: row.countLabel,
            syncedLine = mergedHeader?.syncedLine,
            leading = mergedHeader?.leading ?: row.kind.toLeading(),
            sourceKind = mergedHeader?.sourceKind ?: row.sourceKinds.firstOrNull(),
            canSync = (row.canSync || mergedHeader?.canSync == true) && sharedList?.renameLocked == null,
            isSyncing = row.isSyncing,
            syncPlatformName = mergedHeader?.syncPlatformName
                ?: (mergedHeader?.sourceKind ?: row.sourceKinds.firstOrNull())?.let { sourceKindLabel(it) },
            isPinned = row.isPinned,
            canRename = row.showRename,
            openLabel = mergedHeader?.openLabel?.takeIf { onOpen != null },
            deleteLabel = "Delete ${row.listTypeLabel}".takeIf { row.showDelete && sharedList?.leave == null },
        )
    // Marks the sheet for dismissal, then runs the given action.
    val dismissThen: (() -> Unit) -> Unit = { action ->
        dismissRequested = true
        action()
    }

    // This is null when no host provides a controller, and then the inspector path below is always
    // taken.
    val contextMenu = LocalCompactContextMenuController.current
    var overflowOpen by remember(row.itemId) { mutableStateOf(false) }
    // While the host menu is current for this row, the host draws the items and this composable
    // emits no UI of its own.
    if (contextMenu != null && contextMenu.isCurrent(row.itemId)) {
        // This stays true after the host menu stops being current, so the check below keeps the
        // sheet empty until itemId changes.
        overflowOpen = true
        val menuItems = compactListMenuItems(inspectorState, row, sharedList, "Syncing…")
        // Each menu action is mapped to the same CompactSelectAction the inspector rows emit. The
        // exception is Rename, which flips local state instead.
        val boundItems =
            bindMenuItems(menuItems) { item ->
                when (item) {
                    is MenuAction.Inspector ->
                        when (item.action) {
                            CompactListInspectorAction.SyncNow -> onAction(CompactSelectAction.SyncList(row.itemId))
                            CompactListInspectorAction.TogglePin -> onAction(CompactSelectAction.TogglePin(row.itemId))
                            // The next composition returns at the rename branch, before it reaches
                            // this context menu branch.
                            CompactListInspectorAction.Rename -> renameOpen = true
                            CompactListInspectorAction.Open -> onOpen?.invoke()
                            CompactListInspectorAction.Delete -> onAction(CompactSelectAction.DeleteList(row.itemId))
                        }
                    is MenuAction.Shared -> onSharedRow(item.row)
                    is MenuAction.NewListIn -> onAction(CompactSelectAction.NewListIn(item.targetId))
                    MenuAction.CombineLists -> onAction(CompactSelectAction.CombineLists(row.itemId))
                    MenuAction.Detach -> onAction(CompactSelectAction.DetachLists(row.itemId))
                    MenuAction.Duplicate -> onAction(CompactSelectAction.DuplicateFilter(row.itemId))
                }
            }
        // This runs after each successful composition, so the controller always holds the latest
        // bound items. Its dismiss callback only sets the flag, leaving the LaunchedEffect to
        // decide whether to call onDismiss.
        SideEffect {
            contextMenu.updateItems(row.itemId, boundItems) { dismissRequested = true }
        }
        return
    }
    // The host context menu has taken over this row; nothing is drawn here.
    if (overflowOpen) {
        // Nothing is drawn while the flag is set, even after the host menu has moved on.
        return
    }

    Box(modifier = Modifier.testTag("ui-shell:compact-select:actions-sheet")) {
        val details =
            LocalCompactListDetailsProvider.current?.detailsFor(row.itemId) ?: CompactListDetails.EMPTY
        // Unlike the extra rows below, inspector actions do not set dismissRequested themselves.
        // Rename switches this composable to the rename sheet instead of emitting an action.
        CompactListInspectorSheet(
            header = inspectorState,
            onDismiss = { dismissRequested = true },
            onInvoke = { action ->
                when (action) {
                    CompactListInspectorAction.SyncNow -> onAction(CompactSelectAction.SyncList(row.itemId))
                    CompactListInspectorAction.TogglePin -> onAction(CompactSelectAction.TogglePin(row.itemId))
                    CompactListInspectorAction.Rename -> renameOpen = true
                    CompactListInspectorAction.Open -> onOpen?.invoke()
                    CompactListInspectorAction.Delete -> onAction(CompactSelectAction.DeleteList(row.itemId))
                }
            },
            details = details,
        ) {
            // Top shared rows come first. Each one marks the sheet for dismissal before emitting
            // its action.
            sharedList?.topRows?.let { rows ->
                rows.forEach { action ->
                    Column(modifier = Modifier.padding(horizontal = TangleDesignSystem.spacing.medium)) {
                        SharedListActionRow(
                            row = action,
                            onClick = { dismissThen { onSharedRow(action) } },
                        )
                    }
                }
            }
            // The emitted action uses the target's id, not this row's id.
            row.newListIn?.let { target ->
                InspectorRow(
                    icon = AppIcons.plus(),
                    label = "New list in " + target.label,
                    onClick = { dismissThen { onAction(CompactSelectAction.NewListIn(target.id)) } },
                    testTag = "ui-shell:compact-select:new-list-in",
                )
            }
            // Shown only when the row model asks for it; the action carries this row's id.
            if (row.showCombineLists) {
                InspectorRow(
                    icon = AppIcons.merge(),
                    label = "Combine lists",
                    onClick = { dismissThen { onAction(CompactSelectAction.CombineLists(row.itemId)) } },
                    testTag = "ui-shell:compact-select:combine",
                )
            }
            // The label text comes from the row model; there is no default label.
            row.detachLabel?.let { label ->
                InspectorRow(
                    icon = AppIcons.link(),
                    label = label,
                    onClick = { dismissThen { onAction(CompactSelectAction.DetachLists(row.itemId)) } },
                    testTag = "ui-shell:compact-select:detach",
                )
            }
            // Duplicate is offered only for filter rows that can sync. Playlists, tags and folders
            // never show it.
            if (row.kind == CompactSelectRowKind.Filter && row.canSync) {
                InspectorRow(
                    icon = AppIcons.copy(),
                    label = "Duplicate",
                    onClick = { dismissThen { onAction(CompactSelectAction.DuplicateFilter(row.itemId)) } },
                    testTag = "ui-shell:compact-select:duplicate",
                )
            }
            // The rename-locked row comes before Leave, and either is skipped when null.
            listOfNotNull(sharedList?.renameLocked, sharedList?.leave).forEach { action ->
                Column(modifier = Modifier.padding(horizontal = TangleDesignSystem.spacing.medium)) {
                    // The two rows are told apart by equality with sharedList.leave, and any row
                    // that is not Leave gets a no-op click.
                    SharedListActionRow(
                        row = action,
                        // Only Leave is clickable; the rename-locked row is informational.
                        onClick =
                            if (action == sharedList?.leave) {
                                { dismissThen { onSharedRow(action) } }
                            } else {
                                {}
                            },
                    )
                }
            }
        }
    }
}

/** Clickable action row with a 20dp icon and a label; accent colors when selected. */
@Composable
fun CompactSheetActionRow(
    label: String,
    icon: ImageVector,
    onClick: () -> Unit,
    selected: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // The click target spans the full width and the fixed 48dp height, not only the icon and text.
    Row(
        modifier =
            modifier
                .fillMaxWidth()
                .height(ActionRowHeight)
                .tangleClickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.small),
    ) {
        // The icon has no content description because the label next to it already names the
        // action.
        TangleIcon(
            icon = icon,
            contentDescription = null,
            size = TangleIconSize.Icon20,
            tint = if (selected) DesignColors.Text.Accent.primary else DesignColors.Icon.Neutral.secondary,
        )
        TangleText(
            text = label,
            style = TangleDesignSystem.typography.bodyMedium,
            color = if (selected) DesignColors.Text.Accent.regular else DesignColors.Text.Neutral.primary,
        )
    }
}

/**
 * This is a one-to-one mapping. As a when expression it must cover every kind, so adding a row
 * kind needs a matching leading value here.
 */
private fun CompactSelectRowKind.toLeading(): CompactLibraryLeading =
    when (this) {
        CompactSelectRowKind.Playlist -> CompactLibraryLeading.Playlist
        CompactSelectRowKind.Tag -> CompactLibraryLeading.Tag
        CompactSelectRowKind.Folder -> CompactLibraryLeading.Folder
        CompactSelectRowKind.Filter -> CompactLibraryLeading.Filter
    }
