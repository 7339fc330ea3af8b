/*
 * Renders one pending-capture entry as a row of the library table, choosing between a per-column
 * track layout and a list-style row. CaptureTableRow picks the path from the shell chrome and the
 * mapped row kind. CaptureTableTrackRow lays out one cell per visible column and joins hover
 * state, window position and a pointer handler for click and context-menu input. The column width
 * sum and the track row share the same leading gap and per-column minimum width, so both layouts
 * line up. Small helpers cover row background and divider, status text, source-kind lookup and
 * short date labels.
 */
package com.velnoro.p3.ui.shell.library

import androidx.compose.foundation.background
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isMetaPressed
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.isShiftPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.velnoro.p3.domain.capture.CaptureProgressPhase
import com.velnoro.p3.domain.core.SourceType
import com.velnoro.p3.ui.components.matching.handleCandidate as openOnPlatform
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.CellConfig
import com.velnoro.p3.ui.designsystem.components.TangleTableActionItem
import com.velnoro.p3.ui.designsystem.components.TangleTableCellAlignment
import com.velnoro.p3.ui.designsystem.components.TangleTableSourcesCell
import com.velnoro.p3.ui.designsystem.components.TangleTableTextCell
import com.velnoro.p3.ui.designsystem.components.TangleTableTrackSummaryCell
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.music.ui.designsystem.icons.SourceKind
import com.velnoro.p3.ui.designsystem.tokens.BorderWidths
import com.velnoro.p3.ui.designsystem.tokens.SemanticColors.ChipColors
import com.velnoro.p3.ui.designsystem.tokens.DesignColors.DarkTheme.DarkPrimary
import com.velnoro.p3.ui.designsystem.tokens.DesignColors.DarkTheme.DarkTertiary
import com.velnoro.p3.ui.designsystem.components.TangleTableSourceAction
import com.velnoro.app.ui.shell.library.childRowSpacing
import com.velnoro.app.ui.shell.library.kindOfType
import com.velnoro.p3.ui.designsystem.tokens.semantic.AccentColors
import com.velnoro.p3.ui.designsystem.tokens.RowColors
import com.velnoro.p3.ui.screens.tracks.uimodel.CaptureListRowKind
import com.velnoro.p3.ui.screens.tracks.uimodel.CaptureListRowPresentation as CaptureRow
import com.velnoro.p3.ui.screens.tracks.uimodel.CaptureTrackState
import com.velnoro.p3.ui.screens.tracks.uimodel.PendingCaptureListItemUiModel
import com.velnoro.p3.ui.screens.tracks.uimodel.CaptureRowMapper.buildRow
import com.velnoro.p3.ui.screens.tracks.uimodel.formatCaptureLabel
import com.velnoro.p3.ui.screens.tracks.uimodel.CaptureRowMapper.resolveSourceLabel
import com.velnoro.mobile.ui.shell.host.LocalShellChrome
import com.velnoro.mobile.ui.shell.host.ShellChrome
import com.velnoro.p3.ui.table.TableColumn
import com.velnoro.p3.ui.table.TableColumnAlignment
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlin.math.roundToInt
import kotlin.time.Instant

/**
 * Used both as the leading spacer in the track row and as the start value of the width sum, so the
 * two stay equal.
 */
private val columnGap = 24.dp

/**
 * Adds each visible column's width, raised to its minWidth, to the leading gap; e.g. gap 24, a
 * visible 200dp column (min 120), a visible 80dp column (min 100) and a hidden one give 24 + 200 +
 * 100 = 324dp.
 */
fun visibleColumnsWidth(columns: List<TableColumn>): Dp =
    columns
        .filter { it.visible }
        .fold(columnGap) { total, column -> total + column.width.coerceAtLeast(column.minWidth) }

/**
 * Compact chrome always gets the list row at full width; otherwise PostChild rows get table cells
 * and every other kind gets the list row sized to the table.
 */
@Composable
fun CaptureTableRow(
    row: PendingCaptureListItemUiModel,
    columns: List<TableColumn>,
    selected: Boolean,
    options: CaptureRowOptions = CaptureRowOptions(),
    modifier: Modifier = Modifier,
) {
    // Keyed on row, so buildRow runs again only when a row that is not equal to the previous one
    // arrives.
    val captureRow = remember(row) { buildRow(row) }
    val chrome = LocalShellChrome.current
    // The early return keeps the table branch from ever running under compact chrome, whatever the
    // row kind.
    if (chrome == ShellChrome.Compact) {
        CaptureListRow(
            row = row,
            kind = captureRow,
            selected = selected,
            options = options,
            modifier = modifier.fillMaxWidth(),
        )
        return
    }
    when (captureRow.kind) {
        CaptureListRowKind.PostChild -> {
            CaptureTableTrackRow(
                row = row,
                captureRow = captureRow,
                columns = columns,
                selected = selected,
                options = options,
                modifier = modifier,
            )
        }
        else -> {
            // Sized to the same width as the visible columns so non-track rows span exactly the
            // table's width; the columns are passed through as well.
            CaptureListRow(
                row = row,
                kind = captureRow,
                selected = selected,
                options = options,
                modifier = modifier.width(visibleColumnsWidth(columns)),
                matchColumns = columns,
            )
        }
    }
}

/**
 * With expanded false the row keeps its height and cells but drops background, hover, pointer
 * handling and selection semantics.
 */
@Composable
internal fun CaptureTableTrackRow(
    row: PendingCaptureListItemUiModel,
    captureRow: CaptureRow,
    columns: List<TableColumn>,
    selected: Boolean,
    options: CaptureRowOptions,
    modifier: Modifier = Modifier,
    expanded: Boolean = true,
) {
    // One interaction source feeds hoverable and collectIsHoveredAsState, so hovered turns true
    // while a pointer is over this row and drives both the cells and the background.
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    // The pointer handler below is keyed only on rowKey and is not restarted when callbacks
    // change; these updated states let its lambdas read the latest callbacks at event time.
    val currentOnRowClick by rememberUpdatedState(options.onClick)
    val currentOnContextMenuClick by rememberUpdatedState(options.onContextMenu)
    // Window position of the row, refreshed on each layout pass; the context-menu handler adds it
    // to the local pointer position to get window coordinates.
    var offset by remember { mutableStateOf(Offset.Zero) }
    val cellConfig = CellConfig(selected = selected, hovered = hovered, unavailable = false)
    // The row height is fixed to childRowSpacing; cells fill that height.
    val rowModifier = modifier.height(childRowSpacing)
    val interactionModifier =
        if (expanded) {
            Modifier
                .withRowBackground(selected, hovered)
                .hoverable(interactionSource)
                .onGloballyPositioned { offset = it.positionInWindow() }
                .contextClickHandler(
                    key = row.rowKey,
                    offset = { offset },
                    onRowClick = { currentOnRowClick },
                    onContextMenuClick = { currentOnContextMenuClick },
                )
                .semantics { this.selected = selected }
                .testTag("capture-phase-${row.phase.name}")
        } else {
            Modifier.testTag("capture-track-line")
        }
    Row(
        modifier = rowModifier.then(interactionModifier),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Leading gap matching the start value of visibleColumnsWidth.
        Box(Modifier.width(columnGap))
        columns.filter { it.visible }.forEach { column ->
            val width = column.width.coerceAtLeast(column.minWidth)
            val cellModifier = Modifier.width(width).fillMaxHeight().testTag("capture-cell-${row.rowKey}-${column.key}")
            // The track cell fades to 0.55 alpha for an empty slide; the matches cell shows
            // sources only in the Matched state; confidence stays blank while the phase orders
            // before SEARCHING; any other key gets an empty cell so the column still takes its
            // width.
            when (column.key) {
                "captureTrack" ->
                    TangleTableTrackSummaryCell(
                        title = row.title,
                        subtitle = buildSubtitle(row),
                        cell = cellConfig,
                        startPadding = TangleDesignSystem.spacing.medium,
                        modifier = cellModifier.alpha(if (row.isEmptySlide) 0.55f else 1f),
                        showDivider = false,
                        image = { cellArtworkModifier ->
                            CaptureThumbnailTile(
                                url = captureRow.trackArtworkUrl,
                                alt = null,
                                fallback = captureRow.thumbnailFallback,
                                size = 48.dp,
                                label = row.title,
                                modifier = cellArtworkModifier.testTag("capture-row-artwork"),
                            )
                        },
                    )
                "captureMatches" ->
                    if (captureRow.trackState == CaptureTrackState.Matched) {
                        CaptureFoundOnCell(
                            captureRow = captureRow,
                            cellConfig = cellConfig,
                            modifier = cellModifier,
                        )
                    } else {
                        // Non-matched states are drawn as status content, padded and aligned to
                        // the start of the cell.
                        Box(modifier = cellModifier.padding(horizontal = TangleDesignSystem.spacing.small), contentAlignment = Alignment.CenterStart) {
                            CaptureTrackStatus(captureRow = captureRow)
                        }
                    }
                "captureConfidence" ->
                    TangleTableTextCell(
                        text = if (row.phase < CaptureProgressPhase.SEARCHING) "" else row.formatCaptureLabel(),
                        cell = cellConfig,
                        modifier = cellModifier,
                        alignment = column.alignment.toCellAlignment(),
                        showDivider = false,
                    )
                else ->
                    TangleTableTextCell(
                        text = "",
                        cell = cellConfig,
                        modifier = cellModifier,
                        showDivider = false,
                    )
            }
        }
    }
}

/**
 * Drops a blank artist and a null slide label, then joins what is left with " · "; e.g. artist "A"
 * and label "Slide 2" give "A · Slide 2", while a blank artist and null label give "".
 */
private fun buildSubtitle(row: PendingCaptureListItemUiModel): String =
    listOfNotNull(
        row.artist.takeIf { it.isNotBlank() },
        row.slideLabel,
    ).joinToString(" · ")

@Composable
private fun CaptureFoundOnCell(
    captureRow: CaptureRow,
    cellConfig: CellConfig,
    modifier: Modifier,
) {
    // Keeps only platforms that findSourceKind recognises and, for repeated kinds, the first
    // candidate; remembered until matchedPlatforms changes.
    val sources = remember(captureRow.matchedPlatforms) {
        captureRow.matchedPlatforms
            .mapNotNull { candidate ->
                findSourceKind(candidate.platform)?.let { it to candidate }
            }
            .distinctBy { it.first }
    }
    // Because sources are already distinct by kind, associate builds one action per shown kind
    // with no key collisions.
    TangleTableSourcesCell(
        sources = sources.map { it.first },
        cell = cellConfig,
        modifier = modifier,
        actions =
            sources.associate { (kind, candidate) ->
                kind to
                    TangleTableSourceAction(
                        label = "Open on ${resolveSourceLabel(candidate.platform)}",
                        onClick = { openOnPlatform(candidate) },
                    )
            },
        showDivider = false,
    )
}

/**
 * Picks the fill by precedence (selected and hovered, then selected, then hovered, then default)
 * and draws the divider over that fill, beneath the content.
 */
fun Modifier.withRowBackground(
    selected: Boolean,
    hovered: Boolean,
): Modifier {
    val color =
        when {
            selected && hovered -> RowColors.selectedHovered
            selected -> RowColors.selected
            hovered -> RowColors.hovered
            else -> RowColors.default
        }
    return background(color)
        .drawBehind { drawDivider(selected) }
}

/**
 * Parsing, NoTrack and Idle render nothing; Matched passes every platform name as given, without
 * the dedup or filtering used in the found-on cell.
 */
@Composable
internal fun CaptureTrackStatus(captureRow: CaptureRow, modifier: Modifier = Modifier) {
    when (captureRow.trackState) {
        CaptureTrackState.Parsing,
        CaptureTrackState.NoTrack,
        CaptureTrackState.Idle,
        -> Unit
        CaptureTrackState.Searching ->
            Row(modifier, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.extraSmall)) {
                // The spinner carries its own content description so accessibility services read
                // "Searching" even though the text follows.
                CircularProgressIndicator(
                    modifier = Modifier
                        .size(14.dp)
                        .testTag("capture-save-on-spinner")
                        .semantics { contentDescription = "Searching" },
                    color = ChipColors.accent,
                    strokeWidth = 2.dp,
                )
                TangleText("Searching", style = TangleDesignSystem.typography.caption, color = DarkPrimary.tone1, maxLines = 1)
            }
        // NoMatches and ReadFailed differ only in text and color tone; both are a single caption
        // line.
        CaptureTrackState.NoMatches ->
            TangleText("No matches", modifier, style = TangleDesignSystem.typography.caption, color = DarkPrimary.tone1, maxLines = 1)
        CaptureTrackState.ReadFailed ->
            TangleText("Couldn't read", modifier, style = TangleDesignSystem.typography.caption, color = DarkTertiary.tone3, maxLines = 1)
        CaptureTrackState.Matched ->
            CaptureMatchedPlatformIcons(
                platforms = captureRow.matchedPlatforms.map { it.platform },
                modifier = modifier,
            )
    }
}

// Primary press remembers the modifier keys and reports the click on release unless a touch drag
// passes the slop; secondary press opens the context menu at the pointer's window position.
fun Modifier.contextClickHandler(
    key: String,
    offset: () -> Offset,
    onRowClick: () -> (Boolean, Boolean) -> Unit,
    onContextMenuClick: () -> (IntOffset) -> Unit,
): Modifier = pointerInput(key) {
    awaitPointerEventScope {
        // pendingSelection holds (range, toggle) captured at press and is null when no click is
        // waiting; pendingDownPosition is the press point used for the slop check.
        var pendingSelection: Pair<Boolean, Boolean>? = null
        var pendingDownPosition: Offset? = null
        // Loops until the pointerInput coroutine is cancelled, which happens when rowKey changes
        // or the row leaves composition.
        while (true) {
            // In the Main pass children see events first, so presses consumed by inner controls
            // are skipped through the isConsumed checks below.
            val event = awaitPointerEvent(PointerEventPass.Main)
            if (event.type == PointerEventType.Move && pendingSelection != null) {
                val change = event.changes.firstOrNull()
                val downPosition = pendingDownPosition
                // Only non-mouse pointers can cancel, so a mouse that moves while held still
                // clicks; e.g. with a slop of 8px, moving from (10,10) to (10,20) is 10px and
                // cancels the pending click.
                if (change != null &&
                    downPosition != null &&
                    change.type != PointerType.Mouse &&
                    (change.position - downPosition).getDistance() > viewConfiguration.touchSlop
                ) {
                    pendingSelection = null
                    pendingDownPosition = null
                }
            } else if (event.type == PointerEventType.Press && event.buttons.isSecondaryPressed) {
                val change = event.changes.firstOrNull()
                // Consuming the change stops other handlers on the same event from also reacting
                // to this secondary press.
                if (change != null && !change.isConsumed) {
                    change.consume()
                    val origin = offset()
                    // Window position is row origin plus local pointer position, rounded; e.g.
                    // origin (100.4, 50.0) and pointer (20.3, 10.6) give (121, 61).
                    onContextMenuClick()(
                        IntOffset(
                            (origin.x + change.position.x).roundToInt(),
                            (origin.y + change.position.y).roundToInt(),
                        ),
                    )
                }
            } else if (event.type == PointerEventType.Release && pendingSelection != null) {
                // A release only reports a click if a qualifying press set pendingSelection, so
                // releases after a secondary press or a cancelled drag do nothing.
                val (range, toggle) = pendingSelection
                onRowClick()(range, toggle)
                pendingSelection = null
                pendingDownPosition = null
            } else {
                val change = event.changes.firstOrNull()
                // A secondary press is taken by the earlier branch, so this branch arms a click
                // only for other presses that pass isPrimaryOrTouchPressed and are not already
                // consumed.
                if (event.type == PointerEventType.Press && isPrimaryOrTouchPressed(event) && change != null && change.pressed && !change.isConsumed) {
                    pendingDownPosition = change.position
                    val modifiers = event.keyboardModifiers
                    // Shift marks a range selection; Meta or Ctrl marks a toggle, so either key
                    // works across keyboard layouts.
                    pendingSelection = modifiers.isShiftPressed to (modifiers.isMetaPressed || modifiers.isCtrlPressed)
                }
            }
        }
    }
}

/**
 * Trims the name and compares it case-insensitively with each SourceType entry's name; no match
 * returns null, which makes the found-on cell drop that candidate.
 */
fun findSourceKind(name: String): SourceKind? =
    SourceType.entries
        .firstOrNull { it.name.equals(name.trim(), ignoreCase = true) }
        ?.let(::kindOfType)

/**
 * Exhaustive over the two column alignments, so adding a TableColumnAlignment value forces an
 * update here.
 */
private fun TableColumnAlignment.toCellAlignment(): TangleTableCellAlignment =
    when (this) {
        TableColumnAlignment.End -> TangleTableCellAlignment.End
        TableColumnAlignment.Start -> TangleTableCellAlignment.Start
    }

/**
 * The line is centred at height minus one stroke, so its full thickness stays inside the row
 * bounds; selected rows use the accent tone instead of the divider color.
 */
private fun DrawScope.drawDivider(selected: Boolean) {
    val stroke = BorderWidths.width1.toPx()
    drawLine(
        color = if (selected) AccentColors.tone5 else RowColors.divider,
        start = Offset(0f, size.height - stroke),
        end = Offset(size.width, size.height - stroke),
        strokeWidth = stroke,
    )
}

fun formatShortDate(epochMillis: Long): String {
    // Zero or negative millis are treated as no date and give an empty label.
    if (epochMillis <= 0L) return ""
    // Converted in the device's current default time zone, so the same millis can fall on a
    // different day on another device.
    val date = Instant.fromEpochMilliseconds(epochMillis).toLocalDateTime(TimeZone.currentSystemDefault()).date
    // The month's enum name is title-cased, then cut to three letters below; e.g. SEPTEMBER
    // becomes "Sep", followed by the unpadded day of month.
    val monthName = date.month.name.lowercase().replaceFirstChar { it.uppercase() }
    return "${monthName.take(3)} ${date.dayOfMonth}"
}
