package com.velnoro.p3.ui.shell.library

import androidx.compose.foundation.background
import androidx.compose.foundation.indication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.SubcomposeMeasureScope
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.round
import com.velnoro.app.ui.shell.library.LibraryCollectionItem
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TanglePopoverMenuItem
import com.velnoro.p3.ui.designsystem.components.TanglePopoverSection
import com.velnoro.p3.ui.designsystem.components.TanglePopoverSurface
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.modifiers.clickableNoIndication
import com.velnoro.p3.ui.designsystem.tokens.SemanticColors
import com.velnoro.music.ui.designsystem.icons.AppIcons

/** Where the compact row's add chip was last placed in the window: its menus open there. */
class PressAnchor(var offset: IntOffset = IntOffset.Zero)

/** The chips [fitChipsToWidth] keeps, at the widths they get, and how many are left over. */
data class ChipLayoutItem(val widths: List<Int>, val overflow: Int)

private val ChipShape = RoundedCornerShape(6.dp)

/** One list chip of a compact row: the list's name. */
@Composable
internal fun CompactRowChipContent(chip: LibraryCollectionItem) {
    TangleText(
        chip.label,
        Modifier.background(SemanticColors.ChipColors.chip1, ChipShape).padding(horizontal = 6.dp, vertical = 2.dp),
        style = TangleDesignSystem.typography.caption,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

/** The chip that counts the [hidden] lists that don't fit ("+2"). */
@Composable
internal fun CompactRowOverflowChip(hidden: Int) {
    TangleText(
        "+$hidden",
        Modifier.background(SemanticColors.ChipColors.chip1, ChipShape).padding(horizontal = 6.dp, vertical = 2.dp),
        style = TangleDesignSystem.typography.caption,
        maxLines = 1,
    )
}

/**
 * The add chip ([text]): with one way to add it runs it at the chip, with a tag and a playlist to
 * choose from it opens the chooser ([showAddMenu]).
 */
@Composable
internal fun compactRowAddChip(
    pressPos: PressAnchor,
    onAddToUnified: ((IntOffset) -> Unit)?,
    onAddToPlaylist: ((IntOffset) -> Unit)?,
    onAddToTag: ((IntOffset) -> Unit)?,
    text: String,
    showAddMenu: MutableState<Boolean>,
) {
    TangleText(
        text,
        Modifier
            .onGloballyPositioned { pressPos.offset = it.positionInWindow().round() }
            .clickableNoIndication {
                when {
                    onAddToUnified != null -> onAddToUnified(pressPos.offset)
                    onAddToPlaylist != null && onAddToTag != null -> showAddMenu.value = true
                    onAddToPlaylist != null -> onAddToPlaylist(pressPos.offset)
                    onAddToTag != null -> onAddToTag(pressPos.offset)
                }
            }
            .testTag("library-compact-add"),
        style = TangleDesignSystem.typography.caption,
        color = SemanticColors.TextColors.text3,
        maxLines = 1,
    )
}

/** The chooser's items: add to a playlist or to a tag. */
@Composable
internal fun compactRowAddChooser(onPickPlaylist: () -> Unit, onPickTag: () -> Unit) {
    TanglePopoverSurface(scrollable = false, testTag = "library-compact-add-chooser") {
        TanglePopoverSection(title = null) {
            TanglePopoverMenuItem(label = "Playlist", onClick = onPickPlaylist, icon = AppIcons.playlist(), testTag = "library-compact-add-playlist")
            TanglePopoverMenuItem(label = "Tag", onClick = onPickTag, icon = AppIcons.tag(), testTag = "library-compact-add-tag")
        }
    }
}

/** The pressed look of a compact row under a long press. */
@Composable
internal fun Modifier.compactRowIndication(interactionSource: MutableInteractionSource): Modifier =
    indication(interactionSource, ripple())

/**
 * Lays out the compact row's chips in one line: the [label] (the add chip) first, then as many of
 * [chips] as [fitChipsToWidth] keeps, the last one narrowed to the room left, then [chipSlot] with
 * the count of the lists that don't fit out of [totalCount]; [spacing] (in dp) between them.
 */
internal fun measureChipsLayout(
    spacing: Float,
    label: (@Composable () -> Unit)?,
    chips: List<@Composable () -> Unit>,
    totalCount: Int,
    chipSlot: @Composable (Int) -> Unit,
    scope: SubcomposeMeasureScope,
    constraints: Constraints,
): MeasureResult = with(scope) {
    val loose = constraints.copy(minWidth = 0, minHeight = 0)
    val spacingPx = spacing.dp.roundToPx()
    val labelPlaceable = label?.let { subcompose("label", it).single().measure(loose) }
    val chipWidths = chips.mapIndexed { index, chip -> subcompose("probe-$index", chip).single().measure(loose).width }
    val available = if (constraints.hasBoundedWidth) constraints.maxWidth else Int.MAX_VALUE
    val fit = fitChipsToWidth(available, spacingPx, labelPlaceable?.width, chipWidths, totalCount, 32.dp.roundToPx()) { hidden ->
        subcompose("probe-more-$hidden") { chipSlot(hidden) }.single().measure(loose).width
    }
    val placeables = buildList {
        labelPlaceable?.let(::add)
        fit.widths.forEachIndexed { index, width -> add(subcompose("chip-$index", chips[index]).single().measure(loose.copy(maxWidth = width))) }
        if (fit.overflow > 0) add(subcompose("more") { chipSlot(fit.overflow) }.single().measure(loose))
    }
    val height = placeables.maxOfOrNull { it.height } ?: 0
    val width = placeables.sumOf { it.width } + spacingPx * (placeables.size - 1).coerceAtLeast(0)
    layout(width.coerceIn(constraints.minWidth, available), height.coerceIn(constraints.minHeight, constraints.maxHeight)) {
        var x = 0
        placeables.forEach { placeable ->
            placeable.placeRelative(x, (height - placeable.height) / 2)
            x += placeable.width + spacingPx
        }
    }
}
