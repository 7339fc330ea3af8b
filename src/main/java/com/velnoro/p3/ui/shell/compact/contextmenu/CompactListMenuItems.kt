package com.velnoro.p3.ui.shell.compact.contextmenu

import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.tangle.ui.shell.compact.sharedplaylist.SharedListActionsUiModel
import com.velnoro.ui.shell.compact.select.CompactListInspectorAction
import com.velnoro.ui.shell.compact.select.CompactListInspectorState
import com.velnoro.ui.shell.compact.select.CompactSelectRowKind
import com.velnoro.ui.shell.compact.select.CompactSelectRowUiModel

/** The context menu the list rows' sheets hand their items to: [ContextMenuState] under the sheet's name. */
internal val LocalCompactContextMenuController get() = LocalCompactContextMenu

/** [toMenuItems] under the name the list sheet binds its items by. */
internal fun bindMenuItems(
    sections: List<List<CompactMenuItem<MenuAction>>>,
    dispatch: (MenuAction) -> Unit,
): List<List<MenuItem>> = toMenuItems(sections, dispatch)

/**
 * A list row's context menu, the same rows as its inspector sheet: open, sync ([syncingLabel] while it
 * syncs), pin and rename; the shared list's rows, a new list inside it, combine, detach and duplicate; delete.
 */
internal fun compactListMenuItems(
    header: CompactListInspectorState,
    row: CompactSelectRowUiModel,
    sharedList: SharedListActionsUiModel?,
    syncingLabel: String,
): List<List<CompactMenuItem<MenuAction>>> {
    fun inspector(action: CompactListInspectorAction, label: String, icon: androidx.compose.ui.graphics.vector.ImageVector) =
        CompactMenuItem<MenuAction>(MenuAction.Inspector(action), label, icon, MenuTags.menuItemTag(action.name))
    val first = listOfNotNull(
        header.openLabel?.let { inspector(CompactListInspectorAction.Open, it, AppIcons.arrowSquareOut()) },
        if (header.canSync) {
            inspector(CompactListInspectorAction.SyncNow, if (header.isSyncing) syncingLabel else "Sync now", AppIcons.arrowsClockwise())
                .copy(enabled = !header.isSyncing)
        } else null,
        header.isPinned?.let { pinned ->
            inspector(CompactListInspectorAction.TogglePin, if (pinned) "Unpin" else "Pin", if (pinned) AppIcons.pushPinSlash() else AppIcons.pushPin())
        },
        if (header.canRename) inspector(CompactListInspectorAction.Rename, "Rename", AppIcons.notePencil()) else null,
    )
    val second = sharedList?.topRows.orEmpty().map { shared ->
        CompactMenuItem<MenuAction>(MenuAction.Shared(shared), shared.label, null, MenuTags.menuItemTag("shared-${shared.kind}"))
    } + listOfNotNull(
        row.newListIn?.let { CompactMenuItem<MenuAction>(MenuAction.NewListIn(it.id), "New list in " + it.label, AppIcons.plus(), MenuTags.menuItemTag("new-list-in")) },
        if (row.showCombineLists) CompactMenuItem<MenuAction>(MenuAction.CombineLists, "Combine lists", AppIcons.merge(), MenuTags.menuItemTag("combine")) else null,
        row.detachLabel?.let { CompactMenuItem<MenuAction>(MenuAction.Detach, it, AppIcons.link(), MenuTags.menuItemTag("detach")) },
        if (row.kind == CompactSelectRowKind.Filter && row.canSync) {
            CompactMenuItem<MenuAction>(MenuAction.Duplicate, "Duplicate", AppIcons.copy(), MenuTags.menuItemTag("duplicate"))
        } else null,
    )
    val last = listOfNotNull(
        header.deleteLabel?.let {
            CompactMenuItem<MenuAction>(MenuAction.Inspector(CompactListInspectorAction.Delete), it, AppIcons.trash(), MenuTags.menuItemTag("Delete"), destructive = true)
        },
    )
    return listOf(first, second, last).filter { it.isNotEmpty() }
}
