package com.velnoro.app.ui.shell.sidebar

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.music.ui.designsystem.icons.FilterIcons
import com.velnoro.p3.ui.designsystem.components.TanglePopoverDivider
import com.velnoro.p3.ui.designsystem.components.TanglePopoverIconGrid
import com.velnoro.p3.ui.designsystem.components.TanglePopoverIconGridItem
import com.velnoro.p3.ui.designsystem.components.TanglePopoverMenuItem
import com.velnoro.p3.ui.designsystem.components.TanglePopoverSection
import com.velnoro.p3.ui.designsystem.components.TanglePopoverSurface
import com.velnoro.p3.ui.testtags.TestTags

/**
 * Options popover for a saved filter row.
 *
 * Structure (top → bottom):
 *  1. Menu section: optional pin row, Rename, Duplicate, Delete filter (destructive)
 *  2. Divider
 *  3. Icon grid of [FilterIcons]; the selected icon is drawn filled, the others regular
 */
@Composable
fun SavedFilterOptionsPopover(
    /** Currently selected icon key, or null to use the default icon. */
    icon: String?,
    /** Start renaming this saved filter. */
    onRename: () -> Unit,
    /** Duplicate this saved filter. */
    onDuplicate: () -> Unit,
    /** Delete this saved filter. */
    onDelete: () -> Unit,
    onIconSelected: (String) -> Unit,
    modifier: Modifier = Modifier,
    /** Pin/Unpin label for this saved filter (null hides the row). */
    pinLabel: String? = null,
    /** Pin/Unpin this saved filter. */
    onPin: () -> Unit = {},
) {
    // With no icon chosen, "listDashes" counts as selected, so that key is drawn filled in the
    // grid.
    val selectedIcon = icon ?: "listDashes"
    TanglePopoverSurface(modifier = modifier, testTag = "ui-shell:filter-options:popover") {
        // ── Menu items ───────────────────────────────────────────────────────
        TanglePopoverSection(null) {
            // The pin row is shown only when a label is given; onPin is never reachable while
            // pinLabel is null.
            pinLabel?.let {
                SidebarPinMenuItem(it, onPin)
            }
            TanglePopoverMenuItem(
                label = "Rename",
                onClick = onRename,
                icon = AppIcons.instance.notePencil(),
                testTag = "ui-shell:filter-options:rename",
            )
            TanglePopoverMenuItem(
                label = "Duplicate",
                onClick = onDuplicate,
                icon = AppIcons.instance.copySimple(),
                testTag = "ui-shell:filter-options:duplicate",
            )
            TanglePopoverMenuItem(
                label = "Delete filter",
                onClick = onDelete,
                icon = AppIcons.instance.trash(),
                testTag = "ui-shell:filter-options:delete",
            )
        }

        // The divider sits after the menu section whether or not the pin row is present.
        TanglePopoverDivider()

        // ── Icon grid ────────────────────────────────────────────────────────
        TanglePopoverIconGrid(itemCount = FilterIcons.keys.size) { index ->
            val key = FilterIcons.keys[index]
            // A key equal to selectedIcon gets the filled variant, every other key the regular
            // one; at most one cell is selected.
            val isSelected = key == selectedIcon
            val resolvedIcon = if (isSelected) {
                FilterIcons.getFilledIcon(key)
            } else {
                FilterIcons.getRegularIcon(key)
            }
            // A key with no icon for the chosen variant is skipped without a placeholder, so the
            // grid can show fewer cells than count.
            if (resolvedIcon != null) {
                TanglePopoverIconGridItem(
                    vector = resolvedIcon,
                    selected = isSelected,
                    onClick = { onIconSelected(key) },
                    contentDescription = key,
                    testTag = TestTags.filterOptionIcon(key),
                )
            }
        }
    }
}
