/*
 * Draws the mobile player's queue sheet: a header with the title, a source summary and a Skip
 * samples chip, then either an empty-state message or a lazily built list of queue rows. Rows are
 * not held in the model; each row asks itemAt for its entry and shows a "…" placeholder while that
 * returns null. The list reports its visible index range, widened by 30 rows and clamped to the
 * queue, through onVisibleRange, and reading model.loadedVersion makes rows redraw when it
 * changes. The chip toggles on tap and opens a popup tooltip on long press. All colours come from
 * LibraryColors through QueueSheetColors.
 */
package com.velnoro.app.ui.shell.player

import com.velnoro.app.ui.shell.compact.library.LibraryColors
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup

import com.velnoro.p3.playback.queue.PlaybackQueueItem
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleIcon
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.music.ui.designsystem.icons.TangleIconSize
import com.velnoro.p3.ui.designsystem.modifiers.tangleClickable
import com.velnoro.p3.ui.designsystem.tokens.Palettes
import com.velnoro.player.ui.shell.compact.CompactSheetScaffold

/** The mobile player's queue bottom sheet. */
@Composable
fun MobileQueueSheet(
    model: MobileQueueSheetUiModel,
    itemAt: (Int) -> PlaybackQueueItem?,
    onVisibleRange: (IntRange) -> Unit,
    onItemClick: (Int) -> Unit,
    onSkipSamplesChange: (Boolean) -> Unit,
    onClose: () -> Unit,
) {
    // Spacing and typography are read once here and shared by the header, the divider padding and
    // the empty-state text.
    val spacing = TangleDesignSystem.spacing
    val typography = TangleDesignSystem.typography
    CompactSheetScaffold(
        onClose = onClose,
        modifier = Modifier.testTag("ui-shell:shell:mobile-queue"),
        header = {
            Row(
                modifier = Modifier.padding(
                    start = spacing.space24,
                    top = spacing.space24,
                    end = spacing.space16,
                    bottom = spacing.space8,
                ),
                horizontalArrangement = Arrangement.spacedBy(spacing.space12),
                verticalAlignment = Alignment.Top,
            ) {
                // Weight 1f gives the title block all width the chip does not use, so the chip
                // keeps its natural width at the row's end.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(spacing.space2),
                ) {
                    TangleText(
                        text = "Queue",
                        modifier = Modifier.semantics { heading() },
                        style = typography.uiXlSemiBold.copy(fontSize = 20.sp, lineHeight = 28.sp),
                        color = QueueSheetColors.titleText(),
                    )
                    // The summary comes from describeSource, so a null label reads "Only the
                    // playing track" and a remaining count of 0 reads as the last track; it is cut
                    // to one line with an ellipsis.
                    TangleText(
                        text = describeSource(model.label, model.remaining),
                        style = typography.uiSmRegular.copy(fontSize = 14.sp, lineHeight = 20.sp),
                        color = QueueSheetColors.subtitleText(),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // The 2dp top padding matches the title column's spacing.
                MobileQueueSkipSamplesChip(
                    checked = model.skipSamples,
                    onCheckedChange = onSkipSamplesChange,
                    modifier = Modifier.padding(top = spacing.space2),
                )
            }
        },
    ) {
        // Divider between the header and the queue.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = spacing.space8)
                .height(1.dp)
                .background(QueueSheetColors.dividerColor()),
        )

        // A null label and an empty queue both get the empty message, even if the other value
        // looks usable; for example, label "Mix" with size 0 still shows it.
        if (model.label == null || model.size == 0) {
            TangleText(
                text = "Play a track from a list or the Library and the rest of it plays next.",
                modifier = Modifier.padding(
                    start = spacing.space24,
                    top = spacing.space8,
                    end = spacing.space24,
                    bottom = spacing.space24,
                ),
                style = typography.uiSmRegular.copy(fontSize = 14.sp, lineHeight = 20.sp),
                color = QueueSheetColors.subtitleText(),
            )
            // Returning here leaves the scaffold content early, so no list state, effects or list
            // are created for an empty queue.
            return@CompactSheetScaffold
        }

        // Start with up to two tracks above the current one.
        val currentIndex = model.currentIndex
        // The first visible row is the current index minus two, clamped at zero: current 5 starts
        // at row 3, current 1 starts at row 0.
        val listState = rememberLazyListState(initialFirstVisibleItemIndex = (currentIndex - 2).coerceAtLeast(0))

        // When the current track changes and is not visible, scroll it back into view.
        LaunchedEffect(currentIndex) {
            // Before the first layout the visible list is empty, so nothing scrolls; the initial
            // index above already covers that case.
            val visible = listState.layoutInfo.visibleItemsInfo
            if (visible.isNotEmpty() && visible.none { it.index == currentIndex }) {
                // The scroll target uses the same minus-two offset as the initial position, so the
                // current row lands third from the top when the queue allows it.
                listState.animateScrollToItem((currentIndex - 2).coerceAtLeast(0))
            }
        }

        // Report the visible range, widened by 30 rows on each side.
        LaunchedEffect(listState, model.size) {
            // snapshotFlow re-runs this block when the layout changes and emits only when the
            // first/last pair differs from the last emission; with no layout yet, both ends fall
            // back to currentIndex.
            snapshotFlow {
                val visible = listState.layoutInfo.visibleItemsInfo
                (visible.firstOrNull()?.index ?: currentIndex) to (visible.lastOrNull()?.index ?: currentIndex)
            }.collect { (first, last) ->
                onVisibleRange((first - 30).coerceAtLeast(0)..(last + 30).coerceAtMost(model.size - 1))
            }
        }

        // Weight with fill = false lets the list be shorter than the space left, yet never grow
        // past it.
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f, fill = false)
                .padding(bottom = spacing.space16)
                .testTag("mobile-queue-list"),
            state = listState,
        ) {
            // Keys are plain positions, so a row's key stays tied to its index, not to the track
            // at that index.
            items(count = model.size, key = { index -> index }) { index ->
                // Read loadedVersion so the row recomposes when it changes.
                model.loadedVersion
                // itemAt may return null for a row not yet available; the title then shows "…" and
                // the artist shows an empty string.
                val item = itemAt(index)
                MobileQueueRow(
                    index = index,
                    title = item?.title ?: "…",
                    subtitle = item?.artist.orEmpty(),
                    isCurrent = index == currentIndex,
                    onClick = { onItemClick(index) },
                )
            }
        }
    }
}

/**
 * Toggle chip for skipping samples. A long press shows a tooltip explaining the rule.
 */
@Composable
fun MobileQueueSkipSamplesChip(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    // scheme and accent both name QueueSheetColors; colour roles are read through whichever name
    // fits their use.
    val scheme = QueueSheetColors
    val accent = QueueSheetColors
    var tooltipVisible by remember { mutableStateOf(false) }
    val chipShape = RoundedCornerShape(8.dp)
    // Checked chips draw the icon and label in the accent colour; unchecked chips use the
    // secondary text colour.
    val contentColor = if (checked) accent.accent() else scheme.chipContent()

    // The Box anchors the tooltip Popup to the chip's bounds.
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        Row(
            modifier = Modifier
                .testTag("mobile-queue-skip-samples")
                .height(ChipHeight)
                .clip(chipShape)
                .then(
                    if (checked) {
                        // A checked chip has a 20% alpha selected fill and no border; an unchecked
                        // chip has a 1dp strong border and no fill.
                        Modifier.background(accent.accentFill(), chipShape)
                    } else {
                        Modifier.border(1.dp, scheme.chipBorder(), chipShape)
                    },
                )
                .combinedClickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = LocalIndication.current,
                    // Long press shows the explanation tooltip.
                    onLongClickLabel = "Explain Skip samples",
                    onLongClick = { tooltipVisible = true },
                    onClick = { onCheckedChange(!checked) },
                )
                .clearAndSetSemantics {
                    // The chip reports itself as a switch with one spoken description that
                    // replaces the label text, and its toggle state mirrors checked.
                    role = Role.Switch
                    contentDescription =
                        "Skip samples. Plays full tracks only. Previews and 30-second snippets are skipped."
                    toggleableState = ToggleableState(checked)
                    // The accessibility click toggles just as a tap does and returns true to
                    // report the action as handled.
                    onClick { onCheckedChange(!checked); true }
                }
                .padding(
                    start = if (checked) 8.dp else 12.dp,
                    end = if (checked) 10.dp else 12.dp,
                ),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The check icon shows only when checked; the smaller start padding of 8dp instead of
            // 12dp balances the width it adds with its 6dp gap.
            if (checked) {
                TangleIcon(
                    vector = AppIcons.instance.check(),
                    contentDescription = null,
                    size = TangleIconSize.Icon16,
                    tint = contentColor,
                )
            }
            TangleText(
                text = "Skip samples",
                style = TangleDesignSystem.typography.uiSmSemiBold.copy(fontSize = 13.sp, lineHeight = 18.sp),
                color = contentColor,
                maxLines = 1,
            )
        }

        if (tooltipVisible) {
            // The tooltip sits 8dp below the chip: 32dp plus 8dp is 40dp, for example 100px at a
            // density of 2.5.
            val offsetPx = with(LocalDensity.current) { (ChipHeight + 8.dp).roundToPx() }
            // Aligned TopEnd, the popup's right edge lines up with the Box. onDismissRequest is
            // the only place that hides it again, for example on a tap outside.
            Popup(
                alignment = Alignment.TopEnd,
                offset = IntOffset(0, offsetPx),
                onDismissRequest = { tooltipVisible = false },
            ) {
                MobileQueueSkipSamplesTooltip()
            }
        }
    }
}

/** Tooltip popup explaining the Skip samples chip. */
@Composable
internal fun MobileQueueSkipSamplesTooltip() {
    val scheme = QueueSheetColors
    val typography = TangleDesignSystem.typography
    // Width is capped at 232dp so the two lines wrap. The shadow is applied before the background
    // so it is cast by the same rounded 8dp shape.
    Column(
        modifier = Modifier
            .widthIn(max = 232.dp)
            .shadow(24.dp, RoundedCornerShape(8.dp))
            .background(scheme.tooltipSurface(), RoundedCornerShape(8.dp))
            .padding(horizontal = 12.dp, vertical = 8.dp)
            .testTag("mobile-queue-skip-samples-tooltip"),
    ) {
        // The tooltip repeats the chip's spoken description as a bold title and a plain body line.
        TangleText(
            text = "Skip samples",
            style = typography.uiSmSemiBold.copy(fontSize = 13.sp, lineHeight = 18.sp, fontWeight = FontWeight.Bold),
            color = scheme.tooltipText(),
        )
        TangleText(
            text = "Plays full tracks only. Previews and 30-second snippets are skipped.",
            style = typography.uiSmRegular.copy(fontSize = 13.sp, lineHeight = 18.sp),
            color = scheme.tooltipText(),
        )
    }
}

/**
 * One tappable queue row. Title and artist merge into a single button node; the current row is
 * marked selected, gets the state description "Playing" and an accent-coloured title. The row's
 * test tag comes from MobileQueueKeys.queueItemKey with the row index.
 */
@Composable
fun MobileQueueRow(
    index: Int,
    title: String,
    subtitle: String,
    isCurrent: Boolean,
    onClick: () -> Unit,
) {
    val spacing = TangleDesignSystem.spacing
    val typography = TangleDesignSystem.typography

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = RowMinHeight)
            .tangleClickable(onClick = onClick)
            .semantics(mergeDescendants = true) {
                role = Role.Button
                selected = isCurrent
                if (isCurrent) stateDescription = "Playing"
            }
            .padding(horizontal = spacing.space24, vertical = spacing.space6)
            .testTag(MobileQueueKeys.queueItemKey(index)),
        verticalArrangement = Arrangement.Center,
    ) {
        // Both lines are limited to one line with an ellipsis, so rows keep a steady height above
        // the 56dp minimum.
        TangleText(
            text = title,
            style = typography.uiMdRegular.copy(fontSize = 16.sp, lineHeight = 22.sp),
            color = if (isCurrent) QueueSheetColors.accentText() else QueueSheetColors.titleText(),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        TangleText(
            text = subtitle,
            style = typography.uiXsRegular.copy(fontSize = 13.sp, lineHeight = 18.sp),
            color = QueueSheetColors.subtitleText(),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Minimum row height, so short rows still give a 56dp touch target.
 */
private val RowMinHeight = 56.dp

/**
 * Chip height, shared by the chip and the tooltip's vertical offset, so the two stay aligned if it
 * changes.
 */
private val ChipHeight = 32.dp

/** Summary line shown under the queue title. */
internal fun describeSource(label: String?, remaining: Int): String = when {
    // A null label wins over any count: (null, 7) gives "Only the playing track", ("Mix", 0) gives
    // "From Mix · last track" and ("Mix", 3) gives "From Mix · 3 up next".
    label == null -> "Only the playing track"
    remaining == 0 -> "From $label · last track"
    else -> "From $label · $remaining up next"
}

/** The queue sheet's colours: the compact shell's roles. */
private object QueueSheetColors {
    /**
     * Each role is a function, so LibraryColors is read at call time and not copied when the
     * object is created.
     */
    fun titleText() = LibraryColors.textPrimary
    fun subtitleText() = LibraryColors.textSecondary
    fun dividerColor() = LibraryColors.borderSubtle
    /**
     * accent and accentText return the same info colour; the chip uses accent and the current
     * row's title uses accentText.
     */
    fun accent() = LibraryColors.textInfo
    fun accentText() = LibraryColors.textInfo
    /**
     * The selected fill is drawn at 20% alpha, so the chip's checked background is a light tint of
     * the selection colour.
     */
    fun accentFill() = LibraryColors.fillSelected.copy(alpha = 0.2f)
    fun chipContent() = LibraryColors.textSecondary
    fun chipBorder() = LibraryColors.borderStrong
    /**
     * The tooltip uses the raised surface with primary text, not the chip's colours.
     */
    fun tooltipSurface() = LibraryColors.surfaceRaised
    fun tooltipText() = LibraryColors.textPrimary
}
