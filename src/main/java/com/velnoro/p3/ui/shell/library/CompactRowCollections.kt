/*
 * Renders a compact row of collection chips with an optional add chip, and fits chip widths into a
 * row. Tag and playlist chips are merged and deduplicated, and at most two are composed while the
 * full count is passed along for an overflow chip. The add chip receives the press anchor and menu
 * flag that the chooser popup reads; the chooser opens only when tag and playlist callbacks are
 * given separately. longPressCommand reports long presses at the tap offset plus a caller-supplied
 * base position.
 */
package com.velnoro.p3.ui.shell.library

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.app.ui.shell.library.LibraryCollectionItem
import com.velnoro.app.ui.shell.library.TrackListHelpers
import com.velnoro.app.ui.shell.library.popupPositionProvider
import kotlin.math.roundToInt

@Composable
private fun CompactRowCollections(
    tagChips: List<LibraryCollectionItem>,
    playlistChips: List<LibraryCollectionItem>,
    onAddToPlaylist: ((IntOffset) -> Unit)?,
    onAddToTag: ((IntOffset) -> Unit)?,
    onAddToUnified: ((IntOffset) -> Unit)?,
    modifier: Modifier = Modifier,
) {
    // The chooser reads its position from here, and the picked callback receives the same offset.
    val pressPos = remember { PressAnchor() }
    val showAddMenu = remember { mutableStateOf(false) }
    // The merge is recomputed only when either list changes, and tags come before playlists in it.
    val chips = remember(tagChips, playlistChips) {
        TrackListHelpers.dedupeTagsByGroup(tagChips + playlistChips)
    }

    // A null label means no add callback exists, so no add chip is built.
    val addLabel = addChooserLabel(onAddToPlaylist != null, onAddToTag != null, onAddToUnified != null)
    val addChip = addLabel?.let { text ->
        @Composable { compactRowAddChip(pressPos, onAddToUnified, onAddToPlaylist, onAddToTag, text, showAddMenu) }
    }

    Box(modifier, contentAlignment = Alignment.TopStart) {
        // Only two chips are composed, but totalCount carries the full deduplicated size for the
        // overflow slot.
        CompactRowChipsLayout(
            label = addChip,
            chips = chips.take(2).map { chip -> @Composable { CompactRowChipContent(chip) } },
            totalCount = chips.size,
            chipSlot = { hidden -> CompactRowOverflowChip(hidden) },
            spacing = TangleDesignSystem.spacing.small.value,
        )

        // The chooser is only needed when tag and playlist are offered separately.
        if (showAddMenu.value && onAddToUnified == null && onAddToPlaylist != null && onAddToTag != null) {
            // Each pick closes the menu before calling back with the stored press position.
            CompactRowAddChooser(
                pressPos = pressPos.offset,
                onDismiss = { showAddMenu.value = false },
                onPickTag = {
                    showAddMenu.value = false
                    onAddToTag(pressPos.offset)
                },
                onPickPlaylist = {
                    showAddMenu.value = false
                    onAddToPlaylist(pressPos.offset)
                },
            )
        }
    }
}

@Composable
private fun CompactRowChipsLayout(
    label: (@Composable () -> Unit)?,
    chips: List<@Composable () -> Unit>,
    totalCount: Int,
    chipSlot: @Composable (Int) -> Unit,
    spacing: Float,
    modifier: Modifier = Modifier,
) {
    SubcomposeLayout(modifier) { constraints ->
        measureChipsLayout(spacing, label, chips, totalCount, chipSlot, this, constraints)
    }
}

/**
 * Picks as many chip widths as fit into [availableWidth], reserving room for the label and
 * the overflow slot; the last chip may shrink to the remaining width if that is at least
 * [chipSlotWidth] (or its full width).
 */
fun fitChipsToWidth(
    availableWidth: Int,
    spacingPx: Int,
    labelWidth: Int?,
    chipWidths: List<Int>,
    labelSlot: Int,
    chipSlotWidth: Int,
    overflowSlot: (Int) -> Int,
): ChipLayoutItem {
    // Tries the largest chip count first, so the first k that fits wins. Example: width 200,
    // spacing 8, label 40, chips [60, 80], labelSlot 5, chipSlotWidth 30, overflow slot 24. For k
    // = 2, overflow is 3 and the used widths are 40, 60 and 24 plus three gaps of 8, which leaves
    // 52. That is below 80 but at least 30, so the result is [60, 52] with overflow 3.
    for (k in chipWidths.size downTo 1) {
        // With k chips shown, the rest counts as overflow, and its slot is reserved only when that
        // count is positive.
        val overflow = labelSlot - k
        val used = listOfNotNull(labelWidth) + chipWidths.take(k - 1) + listOfNotNull(
            if (overflow > 0) overflowSlot(overflow) else null,
        )
        // One gap per reserved item, including the gap before the k-th chip.
        val gaps = spacingPx * used.size
        // Computed as Long, so a negative remainder simply fails both checks below.
        val remaining = availableWidth.toLong() - (used.sum() + gaps)
        val full = chipWidths[k - 1]
        if (remaining >= full) return ChipLayoutItem(chipWidths.take(k), overflow)
        // A chip narrower than chipSlotWidth must get its full width; a wider one may shrink to as
        // little as chipSlotWidth.
        if (remaining >= minOf(full, chipSlotWidth)) {
            return ChipLayoutItem(chipWidths.take(k - 1) + remaining.toInt(), overflow)
        }
    }
    // Reached when nothing fits or chipWidths is empty: no chips are shown and all of labelSlot
    // counts as overflow.
    return ChipLayoutItem(emptyList(), labelSlot)
}

@Composable
private fun CompactRowAddChooser(
    pressPos: IntOffset,
    onDismiss: () -> Unit,
    onPickTag: () -> Unit,
    onPickPlaylist: () -> Unit,
) {
    // The provider is rebuilt only when the press position changes; focusable lets back presses
    // and outside taps reach onDismiss.
    Popup(
        popupPositionProvider = remember(pressPos) { popupPositionProvider(pressPos) },
        onDismissRequest = onDismiss,
        properties = PopupProperties(focusable = true),
    ) { compactRowAddChooser(onPickPlaylist, onPickTag) }
}

/**
 * A unified callback takes precedence and gets the same combined label as having both separate
 * callbacks.
 */
private fun addChooserLabel(hasPlaylist: Boolean, hasTag: Boolean, hasUnified: Boolean): String? = when {
    hasUnified -> "Add tag or playlist"
    hasPlaylist && hasTag -> "Add tag or playlist"
    hasPlaylist -> "Add to playlist"
    hasTag -> "Add to tag"
    else -> null
}

internal fun Modifier.longPressCommand(
    clipId: Any?,
    interactionSource: MutableInteractionSource,
    touchPosition: () -> Offset,
    onClick: () -> Unit,
    onLongClick: (IntOffset) -> Unit,
) = composed { compactRowIndication(interactionSource) }.pointerInput(clipId) {
    // Keyed by clipId, so detection restarts when it changes. Long-press offsets are local, so the
    // base position is added and the sum is rounded to whole pixels.
    detectTapGestures(
        onLongPress = { tap ->
            val base = touchPosition()
            onLongClick(
                IntOffset(
                    (base.x + tap.x).roundToInt(),
                    (base.y + tap.y).roundToInt(),
                ),
            )
        },
        onPress = { pressOffset ->
            val press = PressInteraction.Press(pressOffset)
            interactionSource.emit(press)
            if (tryAwaitRelease()) {
                interactionSource.emit(PressInteraction.Release(press))
            } else {
                // A press that ends without a normal release still emits an end event, so the
                // indication never stays pressed.
                interactionSource.emit(PressInteraction.Cancel(press))
            }
        },
        onTap = { onClick() },
    )
}
