/*
 * Draws two duplicate tracks side by side as a fixed-height table. Each side shows artwork, then a
 * column of metadata values and source icons, and the Wide appearance adds a shared label column
 * between the two sides. ResolveDuplicatesComparisonTable computes one row height and sizes every
 * column as that height times the header label count, plus a space10 top spacer and a space6
 * bottom spacer. Each child column repeats those spacers, so artwork, values and labels line up
 * row by row. A thin accent line closes the table.
 */
package com.velnoro.app.ui.shell.syncresolve

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.unit.Dp
import com.velnoro.p3.ui.designsystem.AppTheme
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.components.TangleTableOverflowText
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.designsystem.tokens.SizeTokens
import com.velnoro.mobile.ui.shell.host.ShellChrome
import com.velnoro.mobile.ui.shell.host.ShellChromeLocals
import com.velnoro.music.ui.designsystem.icons.SourceKind
import com.velnoro.music.ui.designsystem.icons.TangleSourceIcon

@Composable
fun ResolveDuplicatesComparisonTable(
    appearance: ResolveDuplicatesComparisonTableAppearance,
    left: ComparisonRow,
    right: ComparisonRow,
    modifier: Modifier = Modifier,
) {
    val spacing = AppTheme.spacing
    // Compact chrome uses space16 horizontal padding and a space12 gap between columns; any other
    // chrome uses space24 for both.
    val isCompact = ShellChromeLocals.chromeLocal.current == ShellChrome.Compact
    // A single row height is shared by every column, so all cells line up horizontally.
    val rowHeight = spacing.space20 + spacing.space10
    // Wide uses the larger icon token for artwork; every other appearance falls back to space64.
    val artworkSize = when (appearance) {
        ResolveDuplicatesComparisonTableAppearance.Wide -> SizeTokens.IconSizes.size80
        else -> spacing.space64
    }
    val rowLabels = ComparisonTableHeaders.labels
    Column(
        modifier = modifier
            .fillMaxWidth()
            .widthIn(max = SizeTokens.ContainerSizes.width1024),
    ) {
        // For n labels the row is n times rowHeight plus space10 plus space6 tall. This matches
        // the totals that ComparisonArtwork and ComparisonValues build themselves, and
        // clipToBounds cuts off anything past that height.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height((rowHeight * rowLabels.size) + spacing.space10 + spacing.space6)
                .padding(
                    horizontal = if (isCompact) spacing.space16 else spacing.space24,
                )
                .clipToBounds(),
            horizontalArrangement = Arrangement.spacedBy(if (isCompact) spacing.space12 else spacing.space24),
        ) {
            ComparisonArtwork(
                artwork = left.artwork,
                size = artworkSize,
                rowHeight = rowHeight,
                rowCount = rowLabels.size,
            )
            // Both values columns carry weight(1f), so they split the width left after the artwork
            // and the optional label column equally.
            ComparisonValues(
                row = left,
                height = rowHeight,
                rowCount = rowLabels.size,
                modifier = Modifier.weight(1f),
            )
            // The label column appears only in Wide mode, sitting between the two sides so both
            // can read from it.
            if (appearance == ResolveDuplicatesComparisonTableAppearance.Wide) {
                ComparisonLabels(
                    rows = rowLabels,
                    height = rowHeight,
                    modifier = Modifier.width(SizeTokens.BreakpointSizes.size160),
                )
            }
            ComparisonArtwork(
                artwork = right.artwork,
                size = artworkSize,
                rowHeight = rowHeight,
                rowCount = rowLabels.size,
            )
            ComparisonValues(
                row = right,
                height = rowHeight,
                rowCount = rowLabels.size,
                modifier = Modifier.weight(1f),
            )
        }
        // This one-stroke accent line is drawn under the table as a closing divider.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(AppTheme.strokes.thin)
                .background(DesignColors.AccentTheme.AccentPrimary.tone3),
        )
    }
}

@Composable
private fun ComparisonArtwork(
    artwork: @Composable () -> Unit,
    size: Dp,
    rowHeight: Dp,
    rowCount: Int,
) {
    val spacing = AppTheme.spacing
    // The column has the same total height as the parent row, so the artwork sits in a tall cell
    // instead of stretching the row.
    Column(
        modifier = Modifier
            .width(size)
            .height((rowHeight * rowCount) + spacing.space10 + spacing.space6),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // This top spacer matches the space10 offset used by the values and label columns, so the
        // artwork top aligns with the first value row.
        Box(modifier = Modifier.height(spacing.space10))
        Box(
            modifier = Modifier
                .size(size)
                .clip(RoundedCornerShape(AppTheme.radii.medium)),
            contentAlignment = Alignment.TopStart,
        ) {
            artwork()
        }
    }
}

@Composable
private fun ComparisonValues(
    row: ComparisonRow,
    height: Dp,
    rowCount: Int,
    modifier: Modifier,
) {
    // Each value takes one row in this order, and the sources row follows. In Wide mode, values
    // pair with labels by position, so this order decides which label sits beside each value.
    val texts = listOf(
        row.title,
        row.artist,
        row.duration,
        row.album,
        row.releaseDate,
        row.bpm,
        row.key,
    )
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Box(modifier = Modifier.height(AppTheme.spacing.space10))
        // This block is capped at height times rowCount. Seven text rows plus the sources row use
        // eight row heights, so it fills exactly when rowCount is eight. With fewer rows, the
        // block cuts off the rows at the end.
        Column(
            modifier = Modifier.height(height * rowCount),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            texts.forEach { label ->
                ComparisonValue(label = label, height = height)
            }
            ComparisonSources(height = height, sources = row.sources)
        }
        Box(modifier = Modifier.height(AppTheme.spacing.space6))
    }
}

@Composable
private fun ComparisonLabels(
    rows: List<String>,
    height: Dp,
    modifier: Modifier,
) {
    val spacing = AppTheme.spacing
    Column(
        modifier = modifier
            .fillMaxHeight()
            .background(DesignColors.ContrastTheme.ContrastPrimary.tone5),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(modifier = Modifier.height(spacing.space10))
        // Every label box uses the same height as a value row, which keeps each label level with
        // its value on both sides.
        rows.forEach { row ->
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(height)
                    .padding(vertical = spacing.space4),
                contentAlignment = Alignment.Center,
            ) {
                TangleText(
                    text = row,
                    style = AppTheme.typography.labelStyle,
                    color = DesignColors.DarkTheme.DarkPrimary.tone4,
                )
            }
        }
        Box(modifier = Modifier.height(spacing.space6))
    }
}

@Composable
private fun ColumnScope.ComparisonValue(
    label: String,
    height: Dp,
) {
    // The space10 bottom padding sits inside the row height, so it shrinks the text area without
    // changing the row's height.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(height)
            .padding(bottom = AppTheme.spacing.space10),
        contentAlignment = Alignment.TopStart,
    ) {
        TangleTableOverflowText(
            text = label,
            style = AppTheme.typography.bodyStyle,
            color = DesignColors.DarkTheme.DarkPrimary.tone1,
        )
    }
}

@Composable
private fun ColumnScope.ComparisonSources(
    height: Dp,
    sources: List<SourceKind>,
) {
    // The sources row uses the same row height as the text rows. Icons are 24 in size and spaced
    // by space8, and an empty list leaves the row blank but still takes up its space.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(height)
            .padding(bottom = AppTheme.spacing.space10),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.space8),
        verticalAlignment = Alignment.Top,
    ) {
        sources.forEach { source ->
            TangleSourceIcon(
                kind = source,
                modifier = Modifier.size(SizeTokens.IconSizes.size24),
            )
        }
    }
}
