/*
 * Lays out an optional prefix, a run of item chips and an overflow slot on one line, and defines a
 * small popup menu. The layout first measures each item in a throwaway probe slot.
 * computeMeasuredChipFlow turns those widths into a plan of how many items show and how many hide.
 * The real items are then composed and measured at their planned widths. A "more" slot is added
 * when items are hidden, and every slot is placed left to right, centred on the row height.
 */
package com.velnoro.p3.ui.shell.library

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.constrainHeight
import androidx.compose.ui.unit.constrainWidth
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import com.velnoro.p3.ui.designsystem.components.TanglePopoverMenuItem
import com.velnoro.p3.ui.designsystem.components.TanglePopoverSection
import com.velnoro.p3.ui.designsystem.components.TanglePopoverSurface
import com.velnoro.music.ui.designsystem.icons.AppIcons

/**
 * The touch-target size is the overflow width passed to the planner, while the icon size caps how
 * much the prefix adds to the row height.
 */
private val IconButtonTouchTarget = 48.dp
private val IconButtonSize = 24.dp

@Composable
internal fun CompactRowChipsLayout(
    prefix: (@Composable () -> Unit)?,
    items: List<@Composable () -> Unit>,
    maxRows: Int,
    hiddenContent: @Composable (Int) -> Unit,
    slotSpacing: Dp,
    modifier: Modifier = Modifier
) {
    SubcomposeLayout(
        modifier = modifier
    ) { constraints ->
        val spacingPx = slotSpacing.roundToPx()
        // Zero minimums let every slot report its natural size instead of being stretched to the
        // parent's minimum.
        val looseConstraints = constraints.copy(minWidth = 0, minHeight = 0)
        // Measures a slot under a separate key so the flow can be planned before the real measurement pass.
        fun probeWidth(slotId: Any, content: @Composable () -> Unit): Int =
            subcompose("probe" to slotId) {
                // Clearing semantics keeps the probe copies out of the accessibility tree, so only
                // the real slots are exposed.
                Box(modifier = Modifier.clearAndSetSemantics { }) {
                    content()
                }
            }.single().measure(looseConstraints).width
        val prefixPlaceable = if (prefix != null) {
            subcompose(LibraryFlowSlotKey.Prefix, prefix)
                .single()
                .measure(looseConstraints)
        } else {
            null
        }
        val widths = buildList(items.size) {
            items.forEachIndexed { index, item ->
                add(probeWidth(LibraryFlowSlotKey.Item(index), item))
            }
        }
        // An unbounded parent width is passed as Constraints.Infinity. The trailing lambda lets
        // the planner measure the overflow content for any hidden count it tries.
        val layout = computeMeasuredChipFlow(
            availableWidth = if (constraints.hasBoundedWidth) constraints.maxWidth else Constraints.Infinity,
            slotSpacingPx = spacingPx,
            prefixWidth = prefixPlaceable?.width,
            itemWidths = widths,
            maxRows = maxRows,
            overflowWidth = IconButtonTouchTarget.roundToPx()
        ) { hiddenCount ->
            probeWidth(LibraryFlowSlotKey.More(hiddenCount)) {
                hiddenContent(hiddenCount)
            }
        }
        val visiblePlaceables = buildList {
            // Index i of visibleWidths is paired with items[i], so the visible items are the
            // leading items in list order.
            layout.visibleWidths.forEachIndexed { index, width ->
                add(
                    subcompose(LibraryFlowSlotKey.Item(index), items[index]).single().measure(
                        looseConstraints.copy(maxWidth = width)
                    )
                )
            }
        }
        val morePlaceable = if (layout.hiddenCount > 0) {
            subcompose(LibraryFlowSlotKey.More(layout.hiddenCount)) {
                hiddenContent(layout.hiddenCount)
            }.single().measure(looseConstraints)
        } else {
            null
        }
        val placeables = buildList {
            prefixPlaceable?.let { add(it) }
            addAll(visiblePlaceables)
            morePlaceable?.let { add(it) }
        }
        val rowHeight = buildList {
            // A prefix taller than the icon size counts only up to that size. For example, a 48dp
            // prefix beside 32dp chips leaves the row 32dp tall.
            prefixPlaceable?.let { add(minOf(it.height, IconButtonSize.roundToPx())) }
            addAll(visiblePlaceables.map { it.height })
            morePlaceable?.let { add(it.height) }
        }.maxOrNull() ?: 0
        // Three slots of 40, 60 and 48 px with 8 px spacing give 148 + 16 = 164. For no slots,
        // size - 1 is -1, which is clamped to 0.
        val contentWidth = placeables.sumOf { it.width } + spacingPx * (placeables.size - 1).coerceAtLeast(0)

        layout(constraints.constrainWidth(contentWidth), constraints.constrainHeight(rowHeight)) {
            var x = 0
            placeables.forEach { placeable ->
                placeable.placeRelative(x, (rowHeight - placeable.height) / 2)
                x += placeable.width + spacingPx
            }
        }
    }
}

@Composable
private fun CompactRowAddChooser(
    offset: IntOffset,
    onAddToPlaylist: () -> Unit,
    onAddTag: () -> Unit,
    onDismiss: () -> Unit
) {
    // Dismissal is reported only through onDismiss, and neither item's onClick closes the popup
    // here.
    Popup(offset = offset, onDismissRequest = onDismiss) {
        TanglePopoverSurface(scrollable = false, tag = "library-compact-add-chooser") {
            TanglePopoverSection(title = null) {
                TanglePopoverMenuItem(
                    label = "Playlist",
                    onClick = onAddToPlaylist,
                    icon = AppIcons.playlist(),
                    tag = "library-compact-add-playlist"
                )
                TanglePopoverMenuItem(
                    label = "Tag",
                    onClick = onAddTag,
                    icon = AppIcons.tag(),
                    tag = "library-compact-add-tag"
                )
            }
        }
    }
}
