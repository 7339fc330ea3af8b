package com.velnoro.p3.ui.shell.search

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.dp
import com.velnoro.tangle.platform.SearchMatch
import com.velnoro.p3.platform.search.SearchResult
import com.velnoro.p3.ui.designsystem.TangleTheme
import com.velnoro.p3.ui.designsystem.components.CellConfig
import com.velnoro.p3.ui.designsystem.components.TangleTableCells
import com.velnoro.p3.ui.designsystem.components.rememberTangleTableSkeletonColor
import com.velnoro.p3.ui.designsystem.components.TangleTableLoadingSourcesCell
import com.velnoro.p3.ui.designsystem.components.TangleTableLoadingTrackSummaryCell
import com.velnoro.p3.ui.designsystem.components.TangleTableLoadingValueCell
import com.velnoro.p3.ui.designsystem.components.TangleDialogScrollableViewport
import com.velnoro.p3.ui.screens.preview.TrackSource
import kotlin.math.ceil

@Composable
private fun ColumnScope.SearchEverywhereResults(
    results: List<SearchResult>,
    showPlaceholders: Boolean,
    selectedKeys: Set<String>,
    onToggleSelection: (SearchResult) -> Unit,
    onSelectMatch: () -> Unit,
    onOpenMatch: (SearchMatch) -> Unit,
    trackSource: TrackSource,
    onOpenTrack: (SearchResult, IntRect) -> Unit,
    selectedResult: SearchResult?,
    scrollState: ScrollState,
) {
    val loadingColor = rememberTangleTableSkeletonColor()
    // Only the first 20 results are listed. The placeholder count and offset use this capped size,
    // not results.size.
    val topResults = results.take(20)
    // This holds 0.dp until onWidthChange reports a measured width. Setting it recomposes with a
    // new expectedRows.
    var panelWidth by remember { mutableStateOf(0.dp) }
    // Until the viewport reports a size, assume six visible rows.
    val expectedRows = if (panelWidth == 0.dp) {
        6
    } else {
        ceil(panelWidth / rowHeight).toInt()
    }
    // Clamped at zero so that repeat never gets a negative count when there are more results than
    // expected rows. For example, 6 expected rows and 4 results give 2 placeholders, while 9
    // results give 0.
    val placeholderCount = (expectedRows - topResults.size).coerceAtLeast(0)
    // weight(1f) gives the results area the column's remaining height. clipToBounds stops the
    // placeholder overlay from drawing past that area when it runs longer than the box.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .weight(1f)
            .clipToBounds()
            .testTag("search-everywhere-results"),
        contentAlignment = Alignment.TopStart,
    ) {
        TangleDialogScrollableViewport(
            overlayMaxHeight = overlayMaxHeight,
            modifier = Modifier.fillMaxSize(),
            showMarqueeArrows = true,
            fillHeight = false,
            onWidthChange = { panelWidth = it },
            scrollState = scrollState,
        ) {
            SearchEverywhereResultList(
                results = topResults,
                showPlaceholders = showPlaceholders,
                selectedKeys = selectedKeys,
                onToggleSelection = onToggleSelection,
                onSelectMatch = onSelectMatch,
                onOpenMatch = onOpenMatch,
                trackSource = trackSource,
                onOpenTrack = onOpenTrack,
                selectedResult = selectedResult,
            )
        }
        // The placeholders are a sibling drawn over the viewport, not part of the scrolling list.
        // The top padding of rowHeight times the number of shown results puts the first
        // placeholder just below the last real row. With 3 results it starts 3 row heights down.
        if (showPlaceholders && placeholderCount > 0) {
            Column(
                modifier = Modifier.padding(top = rowHeight * topResults.size),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                repeat(placeholderCount) {
                    SearchEverywhereLoadingRow(loadingColor)
                }
            }
        }
    }
}

/**
 * This caps the viewport's height. Rows beyond it scroll within the viewport.
 */
private val overlayMaxHeight = 400.dp
private val rowHeight = TangleTableCells.ROW_HEIGHT
private val leadingWidth = 88.dp
private val matchWidth = 88.dp

@Composable
private fun SearchEverywhereLoadingRow(loadingColor: Color) {
    // The hairline is converted to pixels here because the draw scope below works in pixels.
    val hairlineWidth = with(LocalDensity.current) { TangleTheme.strokes.hairline.toPx() }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(rowHeight)
            .drawWithContent {
                drawHairlineDivider(hairlineWidth)
            }
            .testTag("search-everywhere-loading-row"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The fixed-width cells (leadingWidth, matchWidth) are measured first. These two weighted
        // cells then split the remaining width 0.48 to 0.24, which is 2:1.
        TangleTableLoadingTrackSummaryCell(
            skeletonColor = loadingColor,
            modifier = Modifier.weight(0.48f),
            contentPadding = TangleTheme.spacing.cellVerticalPadding,
            backgroundColor = Color.Transparent,
            platformLeadingCellSize = FilterGroupItem.placeholderSlot(),
        )
        TangleTableLoadingValueCell(
            skeletonColor = loadingColor,
            modifier = Modifier.weight(0.24f),
            backgroundColor = Color.Transparent,
        )
        TangleTableLoadingSourcesCell(
            skeletonColor = loadingColor,
            modifier = Modifier.width(leadingWidth),
            backgroundColor = Color.Transparent,
        )
        // CellConfig() is left at its defaults here. The slot shows only skeleton content, with
        // the same padding tokens used by the loading summary cell.
        TangleTableCells.tangleTableSlotCell(
            config = CellConfig(),
            modifier = Modifier.width(matchWidth),
            contentPadding = TangleTheme.spacing.cellContentPadding,
            backgroundColor = Color.Transparent,
            verticalPadding = TangleTheme.spacing.cellVerticalPadding,
        ) {
            SearchEverywhereLoadingRowContent(loadingColor)
        }
    }
}
