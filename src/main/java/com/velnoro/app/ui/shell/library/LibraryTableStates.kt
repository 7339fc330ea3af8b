/*
 * Builds what the library table shows in place of its content: it picks a zero state from loading,
 * error and empty flags, and draws skeleton loading rows, a restore-hold view, an error row with
 * retry and a plain message row. Loading rows come in two forms: a table form that lays out one
 * skeleton cell per visible column, and a compact form that paints every skeleton row in the draw
 * phase of a single Spacer. Both fade rows linearly from full opacity at the top to transparent at
 * the bottom, and both use the "library-loading-row" test tag. LibraryRestoreHoldRows stacks an
 * optional status message and progress bar above table loading rows that take the remaining
 * height.
 */
package com.velnoro.app.ui.shell.library

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleIcon
import com.velnoro.p3.ui.designsystem.components.TangleTableCellAlignment
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.components.TangleTableLoadingCollectionsCell
import com.velnoro.p3.ui.designsystem.components.TangleTableLoadingRatingCell
import com.velnoro.p3.ui.designsystem.components.TangleTableLoadingSourcesCell
import com.velnoro.p3.ui.designsystem.components.TangleTableLoadingTrackSummaryCell
import com.velnoro.p3.ui.designsystem.components.TangleTableLoadingValueCell
import com.velnoro.p3.ui.designsystem.components.TangleTableRowHeight
import com.velnoro.p3.ui.designsystem.components.rememberTangleSkeletonPulse
import com.velnoro.p3.ui.designsystem.components.rememberTangleTableSkeletonColor
import com.velnoro.p3.ui.designsystem.DesignSystemModifiers
import com.velnoro.p3.ui.designsystem.tokens.BorderWidths
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.designsystem.tokens.SizeTokens
import com.velnoro.p3.ui.table.TableColumn
import com.velnoro.p3.ui.table.TableColumnAlignment

/**
 * The checks run in priority order: loading beats error, error beats no results, and EmptyList is
 * the fallback when no flag is set. Example: isLoading false, isError true and hasNoResults true
 * give Error.
 */
internal fun zeroStateFor(
    isLoading: Boolean,
    isError: Boolean,
    hasNoResults: Boolean,
): LibraryTableZeroState =
    when {
        isLoading -> LibraryTableZeroState.Loading
        isError -> LibraryTableZeroState.Error
        hasNoResults -> LibraryTableZeroState.NoResults
        else -> LibraryTableZeroState.EmptyList
    }

/**
 * Returns null, meaning no zero state, when neither isLoading nor showZeroState is true. isLoading
 * is checked first, so it gives Loading even when showZeroState is false. Past that point,
 * isContentLoading feeds zeroStateFor's own loading check, and isLoading does not.
 */
internal fun resolveZeroState(
    isLoading: Boolean,
    showZeroState: Boolean,
    isContentLoading: Boolean,
    isError: Boolean,
    hasNoResults: Boolean,
): LibraryTableZeroState? =
    when {
        isLoading -> LibraryTableZeroState.Loading
        showZeroState -> zeroStateFor(isContentLoading, isError, hasNoResults)
        else -> null
    }

/**
 * True if any one of three things holds: search text that isn't blank (whitespace only counts as
 * blank), search results together with selection chips, or search result content. Search results
 * without chips do not count on their own.
 */
internal fun hasContent(
    searchText: String,
    hasSearchResults: Boolean,
    hasSelectionChips: Boolean,
    hasSearchResultContent: Boolean,
): Boolean = searchText.isNotBlank() || (hasSearchResults && hasSelectionChips) || hasSearchResultContent

/**
 * Opacity of the first loading row. The fades in LibraryLoadingRows subtract from it, so with a
 * start of 1 the last row reaches 0.
 */
private const val LoadingAlphaStart = 1f

/** The height of a row of the library table, a child row's too. */
internal val childRowSpacing: Dp get() = TangleTableRowHeight

/** The height of a row of the compact library list. */
internal val libraryRowHeight: Dp get() = TangleTableRowHeight

/** The artwork placeholder of a loading row: a skeleton square of the artwork's size. */
@Composable
internal fun TangleTableLoadingArtworkSlot(modifier: Modifier = Modifier.size(48.dp)) {
    // The 48 dp default applies only when the caller passes no modifier. A modifier passed in
    // replaces it entirely, so that modifier must set its own size.
    Box(modifier = modifier.background(rememberTangleTableSkeletonColor()))
}

@Composable
internal fun LibraryInitialLoadingRows(
    columns: List<TableColumn>,
    modifier: Modifier = Modifier,
    is2Uno: Boolean = false,
) {
    // BoxWithConstraints exposes maxHeight, so the row count can match the height this box
    // receives. Rounding up means a height of 2.5 rows draws 3 rows and clips the last one, rather
    // than leaving a gap at the bottom.
    BoxWithConstraints(modifier = modifier.fillMaxSize()) {
        // Enough rows to fill the available height, at least one.
        val rowCount = kotlin.math.ceil(maxHeight / childRowSpacing).toInt().coerceAtLeast(1)

        LibraryLoadingRows(
            columns = columns,
            rowCount = rowCount,
            is2Uno = is2Uno,
        )
    }
}

@Composable
internal fun LibraryRestoreHoldRows(
    columns: List<TableColumn>,
    restoringStatusText: String?,
    restoringProgress: Float?,
    modifier: Modifier = Modifier,
    is2Uno: Boolean = false,
) {
    // The status row, the progress bar and the loading rows stack from the top. The status row or
    // the bar is left out when its argument is null.
    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The message is merged into one accessibility node and marked as a polite live region, so
        // changes to the status text are announced without interrupting the current speech.
        restoringStatusText?.let {
            LibraryTableMessageRow(
                text = it,
                key = "library-restoring-row",
                modifier =
                    Modifier.semantics(mergeDescendants = true) {
                        liveRegion = LiveRegionMode.Polite
                    },
            )
        }
        // A 2 dp track in the track color, with an inner box whose width is the progress fraction
        // of the track.
        restoringProgress?.let { progress ->
            val tracks = DesignColors.ContrastTheme.ContrastPrimary.tone7
            val fill = DesignColors.ContrastTheme.ContrastSecondary.tone8
            Box(
                modifier =
                    Modifier.fillMaxWidth()
                        .height(2.dp)
                        .background(tracks)
                        .testTag("library-restoring-progress"),
            ) {
                // Progress is clamped to 0..1, so 1.4 draws a full bar and -0.2 draws an empty
                // one.
                Box(
                    modifier =
                        Modifier.fillMaxHeight()
                            .fillMaxWidth(progress.coerceIn(0f, 1f))
                            .background(fill),
                )
            }
        }
        // weight(1f) gives the loading rows only the height left below the status row and bar, so
        // the row count computed from maxHeight drops to match.
        LibraryInitialLoadingRows(
            columns = columns,
            modifier = Modifier.weight(1f),
            is2Uno = is2Uno,
        )
    }
}

/**
 * The default skeletonColor is derived from is2Uno. A caller that passes its own color overrides
 * is2Uno's effect on the cells.
 */
@Composable
internal fun LibraryLoadingRows(
    columns: List<TableColumn>,
    rowCount: Int,
    modifier: Modifier = Modifier,
    is2Uno: Boolean = false,
    skeletonColor: Color = rememberTangleTableSkeletonColor(is2Uno),
) {
    Column(modifier = modifier) {
        // A rowCount of zero or less draws no rows at all.
        repeat(rowCount) { repeatedIndex ->
            // Rows fade out linearly towards the bottom.
            val rowAlpha =
                if (rowCount <= 1) {
                    LoadingAlphaStart
                } else {
                    // Example: rowCount 5 gives alphas 1, 0.75, 0.5, 0.25 and 0. The last row is
                    // fully transparent but still takes up its height.
                    LoadingAlphaStart - (repeatedIndex.toFloat() / (rowCount - 1))
                }

            LibraryLoadingRow(
                columns = columns,
                skeletonColor = skeletonColor,
                modifier = Modifier.alpha(rowAlpha),
            )
        }
    }
}

@Composable
internal fun LibraryLoadingRow(
    columns: List<TableColumn>,
    skeletonColor: Color,
    modifier: Modifier = Modifier,
) {
    // Each row has the fixed row height and a background, and a divider one border width thick is
    // drawn along its bottom edge.
    Row(
        modifier =
            modifier
                .height(childRowSpacing)
                .background(DesignColors.ContrastTheme.ContrastPrimary.tone1)
                .drawBehind {
                    val strokeWidth = BorderWidths.width1.toPx()
                    // Setting the line's y to the height minus the stroke width keeps the stroke
                    // inside the row instead of straddling its bottom edge.
                    val lineY = size.height - strokeWidth
                    drawLine(
                        color = DesignColors.AccentTheme.AccentPrimary.tone4,
                        start = Offset(0f, lineY),
                        end = Offset(size.width, lineY),
                        strokeWidth = strokeWidth,
                    )
                }
                .testTag("library-loading-row"),
    ) {
        // A blank block of the cell leading width comes before the cells and offsets them from the
        // row's start.
        Box(
            modifier =
                Modifier
                    .width(TangleDesignSystem.spacing.cellLeading())
                    .height(childRowSpacing)
                    .background(DesignColors.ContrastTheme.ContrastPrimary.tone1),
        )
        // Hidden columns are skipped. Each cell is at least its column's minWidth wide: a width of
        // 40 with a minWidth of 64 gives 64.
        columns
            .filter(TableColumn::visible)
            .forEach { column ->
                val cellModifier =
                    Modifier
                        .width(maxOf(column.width, column.minWidth))
                        .height(childRowSpacing)

                // The column key chooses the skeleton shape. "playlists" and "tags" share the
                // collections cell. Any other key falls back to a value cell, which aligns to End
                // only for End columns; every other alignment maps to Start.
                when (column.key) {
                    "title" -> {
                        TangleTableLoadingTrackSummaryCell(
                            skeletonColor = skeletonColor,
                            modifier = cellModifier,
                            artworkContent = {
                                TangleTableLoadingArtworkSlot()
                            },
                        )
                    }

                    "starRating" -> {
                        TangleTableLoadingRatingCell(
                            skeletonColor = skeletonColor,
                            modifier = cellModifier,
                        )
                    }

                    "playlists", "tags" -> {
                        TangleTableLoadingCollectionsCell(
                            skeletonColor = skeletonColor,
                            modifier = cellModifier,
                        )
                    }

                    "sourceType" -> {
                        TangleTableLoadingSourcesCell(
                            skeletonColor = skeletonColor,
                            modifier = cellModifier,
                        )
                    }

                    else -> {
                        TangleTableLoadingValueCell(
                            skeletonColor = skeletonColor,
                            modifier = cellModifier,
                            alignment =
                                if (column.alignment == TableColumnAlignment.End) {
                                    TangleTableCellAlignment.End
                                } else {
                                    TangleTableCellAlignment.Start
                                },
                        )
                    }
                }
            }
    }
}

@Composable
internal fun LibraryTableErrorRow(
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The outer box is full width and one row high. Its padding insets the rounded inner surface
    // from the row's edges.
    Box(
        modifier =
            modifier
                .fillMaxWidth()
                .height(childRowSpacing)
                .testTag("library-error-row")
                .padding(
                    horizontal = TangleDesignSystem.spacing.tight,
                    vertical = TangleDesignSystem.spacing.vertical,
                ),
        contentAlignment = Alignment.CenterStart,
    ) {
        Row(
            modifier =
                Modifier.fillMaxSize()
                    .clip(RoundedCornerShape(TangleDesignSystem.radii.medium))
                    .background(DesignColors.ContrastTheme.ContrastSurface.tone1)
                    .padding(
                        horizontal = TangleDesignSystem.spacing.wide,
                        vertical = TangleDesignSystem.spacing.vertical,
                    ),
            horizontalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.tight),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TangleText(
                text = "Loading tracks failed",
                style = TangleDesignSystem.typography.bodyMedium,
                color = DesignColors.DarkTheme.DarkTertiary.tone3,
            )
            // Only the icon-and-label group is clickable, with no press indication, and it calls
            // onRetry. The failure text is not clickable.
            Row(
                modifier =
                    DesignSystemModifiers.InteractionModifiers
                        .clickableNoIndication(
                            modifier =
                                Modifier.clip(RoundedCornerShape(TangleDesignSystem.radii.large)),
                            onClick = onRetry,
                        )
                        .testTag("library-retry"),
                horizontalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.gap),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon has no content description because the "Retry" label beside it carries
                // the meaning.
                TangleIcon(
                    icon = AppIcons.arrowsClockwise,
                    contentDescription = null,
                    modifier = Modifier.size(SizeTokens.IconSizes.size16),
                    tint = DesignColors.LightTheme.LightPrimary.tone4,
                )
                TangleText(
                    modifier = Modifier.padding(horizontal = TangleDesignSystem.spacing.gap),
                    text = "Retry",
                    style = TangleDesignSystem.typography.labelLarge,
                    color = DesignColors.DarkTheme.DarkPrimary.tone4,
                )
            }
        }
    }
}

@Composable
internal fun LibraryTableMessageRow(
    text: String,
    key: String,
    modifier: Modifier = Modifier,
    description: String? = null,
) {
    // key also serves as the test tag. heightIn with a minimum lets the row grow past one row
    // height when a description wraps onto two lines.
    Box(
        modifier =
            modifier
                .fillMaxWidth()
                .heightIn(min = childRowSpacing)
                .testTag(key)
                .padding(TangleDesignSystem.spacing.wide),
        contentAlignment = Alignment.CenterStart,
    ) {
        // With a description, text becomes a one-line title above a description of up to two
        // lines. Without one, text shows alone in the body style.
        if (description != null) {
            androidx.compose.foundation.layout.Column(
                verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.stack),
                horizontalAlignment = Alignment.Start,
            ) {
                TangleText(
                    text = text,
                    style = TangleDesignSystem.typography.titleSmall,
                    color = DesignColors.DarkTheme.DarkPrimary.tone4,
                    maxLines = 1,
                )
                TangleText(
                    text = description,
                    style = TangleDesignSystem.typography.bodyMedium,
                    color = DesignColors.DarkTheme.DarkPrimary.tone8,
                    maxLines = 2,
                )
            }
        } else {
            TangleText(
                text = text,
                style = TangleDesignSystem.typography.bodyMedium,
                color = DesignColors.DarkTheme.DarkPrimary.tone8,
                maxLines = 1,
            )
        }
    }
}

@Composable
internal fun CompactLibraryLoadingRows(
    modifier: Modifier = Modifier,
    rowCount: Int? = null,
    is2Uno: Boolean = false,
) {
    // is2Uno is passed as forceStatic. pulse is read only inside the drawBehind block, so each
    // frame's value is taken while drawing.
    val pulse by rememberTangleSkeletonPulse(forceStatic = is2Uno)
    val tracks = DesignColors.ContrastTheme.ContrastPrimary.tone7
    val fill = DesignColors.ContrastTheme.ContrastPrimary.tone8
    val dividerColor = DesignColors.AccentTheme.AccentPrimary.tone4
    // With a null rowCount the spacer fills the available size. Otherwise its height is rowCount
    // row heights; for example, 3 gives three times libraryRowHeight.
    val heightModifier =
        if (rowCount == null) {
            Modifier.fillMaxSize()
        } else {
            Modifier.height(libraryRowHeight * rowCount)
        }

    Spacer(
        modifier =
            modifier
                .fillMaxWidth()
                .then(heightModifier)
                .drawBehind {
                    // Each skeleton row: artwork square, two text bars, a pill and a bottom divider.
                    val color = lerp(tracks, fill, pulse)
                    val rowHeightPx = libraryRowHeight.toPx()
                    // The count comes from the height actually drawn, rounded up and at least one,
                    // so a height of 2.3 rows draws 3 rows.
                    val drawCount =
                        kotlin.math.ceil(size.height / rowHeightPx).toInt().coerceAtLeast(1)
                    // This inset is also used horizontally: it is the left inset of the artwork
                    // and the right margin of the text bars.
                    val verticalPadding = 16.dp.toPx()
                    val radius = CornerRadius(4.dp.toPx())
                    val avatarSize = 56.dp.toPx()
                    // The text bars start after the inset, the artwork and a 12 dp gap: 16 + 56 +
                    // 12 = 84 dp from the left edge.
                    val contentStart = verticalPadding + avatarSize + 12.dp.toPx()
                    // Clamped at zero, so widths under 100 dp (84 dp start plus 16 dp margin) give
                    // zero-width bars instead of negative sizes.
                    val contentWidth = (size.width - contentStart - verticalPadding).coerceAtLeast(0f)
                    val strokeWidth = BorderWidths.width1.toPx()

                    repeat(drawCount) { drawIndex ->
                        val alpha =
                            if (drawCount <= 1) {
                                1f
                            } else {
                                // This is the same linear fade as the table rows. It multiplies
                                // the color's own alpha, so the opacity of the pulsed color is
                                // kept.
                                1f - (drawIndex.toFloat() / (drawCount - 1))
                            }
                        val rowColor = color.copy(alpha = color.alpha * alpha)
                        val rowTop = drawIndex * rowHeightPx

                        // The artwork square is centered vertically in its row.
                        drawRoundRect(
                            color = rowColor,
                            topLeft = Offset(verticalPadding, rowTop + ((rowHeightPx - avatarSize) / 2f)),
                            size = Size(avatarSize, avatarSize),
                            cornerRadius = radius,
                        )
                        // Title bar: 16 dp below the row top, 60 percent of the content width.
                        drawRoundRect(
                            color = rowColor,
                            topLeft = Offset(contentStart, rowTop + 16.dp.toPx()),
                            size = Size(width = contentWidth * 0.6f, height = 14.dp.toPx()),
                            cornerRadius = radius,
                        )
                        // Second bar: 38 dp below the row top, 35 percent of the content width.
                        drawRoundRect(
                            color = rowColor,
                            topLeft = Offset(contentStart, rowTop + 38.dp.toPx()),
                            size = Size(width = contentWidth * 0.35f, height = 12.dp.toPx()),
                            cornerRadius = radius,
                        )
                        // The pill is 72 dp wide or the content width if that is smaller. Its 9 dp
                        // radius is half its 18 dp height, which makes its ends fully round.
                        drawRoundRect(
                            color = rowColor,
                            topLeft = Offset(contentStart, rowTop + 58.dp.toPx()),
                            size = Size(width = minOf(72.dp.toPx(), contentWidth), height = 18.dp.toPx()),
                            cornerRadius = CornerRadius(9.dp.toPx()),
                        )
                        // The divider fades with the same alpha as the row above it.
                        val dividerRowColor = dividerColor.copy(alpha = dividerColor.alpha * alpha)
                        val lineY = rowTop + rowHeightPx - strokeWidth
                        drawLine(
                            color = dividerRowColor,
                            start = Offset(0f, lineY),
                            end = Offset(size.width, lineY),
                            strokeWidth = strokeWidth,
                        )
                    }
                }
                .testTag("library-loading-row"),
    )
}
