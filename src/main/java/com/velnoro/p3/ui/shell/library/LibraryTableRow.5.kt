/*
 * Helpers for a library table row: a full-size artwork playback button, an animated column for
 * expanded child rows, long-press handling and row position reporting. Many small extensions read
 * a Compose State's value, so a callback or flag is taken at the moment of the call rather than
 * fixed when the lambda was built. Position data goes through a MutableOffset holder:
 * updateWindowOffset stores the row's window position, and the dispatch functions later read it,
 * round it to whole pixels and pass an IntOffset to a callback. Until updateWindowOffset runs,
 * dispatching reports whatever value the holder already had.
 */
package com.velnoro.p3.ui.shell.library

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.SubcomposeMeasureScope
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntOffset
import com.velnoro.p3.ui.designsystem.components.CollectionTag
import com.velnoro.p3.ui.designsystem.components.TangleIcon
import com.velnoro.p3.ui.designsystem.components.TangleTableCellAlignment
import com.velnoro.music.ui.designsystem.icons.TangleIconSize
import com.velnoro.p3.ui.designsystem.modifiers.clickableNoIndication
import com.velnoro.p3.ui.shell.compact.contextmenu.CompactLongPress
import com.velnoro.p3.ui.shell.compact.contextmenu.MenuPreview
import com.velnoro.p3.ui.table.TableColumnAlignment
import kotlin.math.roundToInt

/**
 * With no provider, the default is a lambda that does nothing. Because the local is static,
 * providing a new value recomposes the whole provided subtree instead of tracking individual
 * readers.
 */
val LocalRowAction: ProvidableCompositionLocal<() -> Unit> = staticCompositionLocalOf<() -> Unit> { {} }

@Composable
private fun LibraryArtworkPlaybackButton(
    vector: ImageVector,
    label: String,
    onClick: () -> Unit,
    tint: Long,
) {
    // The Box fills its slot, so the whole artwork area is the hit target. It shows a hand pointer
    // on hover, reacts to clicks without an indication, and carries the label as its content
    // description.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .pointerHoverIcon(PointerIcon.Hand)
            .clickableNoIndication(onClick)
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        // The description is null because the enclosing Box already carries the label, so the
        // button is announced once.
        TangleIcon(vector = vector, contentDescription = null, size = TangleIconSize.Icon24, tint = tint)
    }
}

/**
 * Only End maps to End; every other alignment falls back to Start.
 */
private fun TableColumnAlignment.toTangleAlignment(): TangleTableCellAlignment = if (this == TableColumnAlignment.End) TangleTableCellAlignment.End else TangleTableCellAlignment.Start

/**
 * Each item becomes one tag, in the same order.
 */
private fun List<LibraryCollectionItem>.toCollectionTags(): List<CollectionTag> = map { CollectionTag(it.label, it.source) }

private fun androidx.compose.runtime.State<Boolean>.readBoolean(): Boolean = value

/**
 * Invoking the result calls whichever lambda the State holds at that moment.
 */
private fun androidx.compose.runtime.State<(Boolean, Boolean) -> Unit>.readSelectionChange(): (Boolean, Boolean) -> Unit = value

private fun androidx.compose.runtime.State<(() -> Unit)?>.readOpenCallback(): (() -> Unit)? = value

private fun androidx.compose.runtime.State<(IntOffset) -> Unit>.readOpenMenu(): (IntOffset) -> Unit = value

private fun androidx.compose.runtime.State<((IntOffset) -> Unit)?>.readMove(): ((IntOffset) -> Unit)? = value

private fun androidx.compose.runtime.State<((IntOffset) -> Unit)?>.readPositionMove(): ((IntOffset) -> Unit)? = value

private fun androidx.compose.runtime.State<((IntOffset) -> Unit)?>.readOffsetCallback(): ((IntOffset) -> Unit)? = value

private fun androidx.compose.runtime.State<((Offset) -> Unit)?>.readPointerCallback(): ((Offset) -> Unit)? = value

private fun androidx.compose.runtime.State<((Offset) -> Unit)?>.readPointerMove(): ((Offset) -> Unit)? = value

private fun androidx.compose.runtime.State<(() -> Unit)?>.readDismissCallback(): (() -> Unit)? = value

private fun androidx.compose.runtime.State<(() -> Unit)?>.readCloseCallback(): (() -> Unit)? = value

private fun androidx.compose.runtime.MutableState<Boolean>.readFlag(): Boolean = value

private fun androidx.compose.runtime.MutableState<Boolean>.writeFlag(value: Boolean) { this.value = value }

private fun androidx.compose.runtime.MutableState<Boolean>.readSelected(): Boolean = value

private fun androidx.compose.runtime.MutableState<Boolean>.writeSelected(value: Boolean) { this.value = value }

// Measures the widest the slot's content wants to be at the row's maximum height.
private fun SubcomposeMeasureScope.intrinsicWidthOf(constraints: Constraints, slot: LibraryRowSlot, content: @Composable () -> Unit): Int = subcompose(LibraryRowSlot.IntrinsicMeasure(slot)) { content() }.single().maxIntrinsicWidth(constraints.maxHeight)

private fun androidx.compose.runtime.State<Boolean>.readCondition(): Boolean = value

@Composable
private fun LibraryExpandedChildRows(
    rowHeightPx: Long,
    visible: Boolean,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The default enter and exit animations are used, so child rows animate in and out and leave
    // composition once the exit finishes.
    AnimatedVisibility(visible = visible) {
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            content = content,
        )
    }
}

/**
 * The callback is read from the State when this runs, so the latest one is called with (false,
 * false).
 */
private fun clearSelection(selectionChange: androidx.compose.runtime.State<(Boolean, Boolean) -> Unit>) {
    selectionChange.readSelectionChange()(false, false)
}

// Reacts to a long press on a row according to the configured CompactLongPress behaviour.
private fun handleLongPress(
    press: CompactLongPress?,
    haptics: HapticFeedback,
    onBeginSelection: (() -> Unit)?,
    menu: MenuPreview?,
    row: LibraryTrackRowModel,
    selectionChange: androidx.compose.runtime.State<(Boolean, Boolean) -> Unit>,
    openMenu: androidx.compose.runtime.State<(IntOffset) -> Unit>,
    position: IntOffset,
    windowPosition: Offset?,
) {
    // A null press is handled exactly like Sheet.
    when (press) {
        null, CompactLongPress.Sheet -> openMenu.readOpenMenu()(position)
        // Haptic feedback fires before the selection callback, which receives (true, false).
        CompactLongPress.ToggleSelection -> {
            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
            selectionChange.readSelectionChange()(true, false)
        }
        // onBeginSelection, when present, runs before the same (true, false) selection call that
        // ToggleSelection makes.
        CompactLongPress.BeginSelection -> {
            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
            onBeginSelection?.invoke()
            selectionChange.readSelectionChange()(true, false)
        }
        // If a preview is present, it shows the row's menu items at windowPosition, and dismissing
        // it clears the selection. openMenu is called in either case.
        CompactLongPress.Menu -> {
            menu?.show(row.menuItems, windowPosition) { clearSelection(selectionChange) }
            openMenu.readOpenMenu()(position)
        }
    }
}

// Reports the row's window position shifted by a local pointer offset (none counts as zero).
private fun dispatchPositionWithOffset(holder: MutableOffset, callback: (IntOffset, Offset?) -> Unit, offset: Offset?) {
    // For example, a base of (100.4, 200.6) plus a local offset of (10.3, -0.2) gives (110.7,
    // 200.4), which becomes IntOffset(111, 200). The callback still receives the original,
    // possibly null, offset.
    val base = holder.offset
    val local = offset ?: Offset.Zero
    callback(IntOffset((base.x + local.x).roundToInt(), (base.y + local.y).roundToInt()), offset)
}

private fun currentOffset(holder: MutableOffset): Offset = holder.offset

/**
 * The position is passed unchanged, with a null pointer offset.
 */
private fun dispatchPosition(callback: (IntOffset, Offset?) -> Unit, position: IntOffset) {
    callback(position, null)
}

private fun androidx.compose.runtime.MutableState<Boolean>.setFlag(value: Boolean) { writeFlag(value) }

private fun androidx.compose.runtime.MutableState<Boolean>.readFlagState(): Boolean = readFlag()

/**
 * roundToInt rounds ties upward, so a holder value of (12.5, 7.49) is reported as IntOffset(13,
 * 7), with no pointer offset.
 */
private fun dispatchHolderPosition(holder: MutableOffset, callback: (IntOffset, Offset?) -> Unit) {
    val base = holder.offset
    callback(IntOffset(base.x.roundToInt(), base.y.roundToInt()), null)
}

/**
 * The position is stored as floats relative to the window, and the dispatch functions round it
 * only when they read it.
 */
private fun updateWindowOffset(holder: MutableOffset, coordinates: LayoutCoordinates) {
    holder.offset = coordinates.positionInWindow()
}

/**
 * This exposes the row's selected state to accessibility services.
 */
private fun SemanticsPropertyReceiver.applySelected(isSelected: Boolean) {
    selected = isSelected
}
