/*
 * Draws one table header cell: a tinted box holding a single row with an optional one-line label
 * and an optional sort caret, plus vertical divider lines painted at the row's left and right
 * edges. The alignment controls where the content sits, which side gets the wider padding, and
 * whether the caret comes before or after the label. headerDividerStyle turns each divider's
 * active flag into a color and width, which the draw pass then reads. HeaderSortIcon picks the
 * caret from the sort direction.
 */
package com.velnoro.p3.ui.designsystem.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.style.TextOverflow
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.p3.ui.designsystem.tokens.BorderWidths
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.designsystem.tokens.SizeTokens

@Composable
internal fun TangleTableHeaderCell(
    text: String,
    modifier: Modifier = Modifier,
    alignment: TangleTableHeaderAlignment = TangleTableHeaderAlignment.Start,
    showText: Boolean = true,
    highlighted: Boolean = false,
    showStartDivider: Boolean = false,
    showEndDivider: Boolean = false,
    startDividerActive: Boolean = false,
    endDividerActive: Boolean = false,
    sortDirection: TangleTableHeaderSortDirection? = null,
) {
    // Only End alignment takes the mirrored layout; any other alignment value falls back to the
    // start layout.
    val isEnd = alignment == TangleTableHeaderAlignment.End
    val headerBackground =
        if (highlighted) {
            DesignColors.ContrastTheme.ContrastPrimary.tone4
        } else {
            DesignColors.ContrastTheme.ContrastPrimary.tone3
        }
    // The text color follows the same highlighted flag as the background, so both change together.
    val textColor =
        if (highlighted) {
            DesignColors.DarkTheme.DarkPrimary.tone1
        } else {
            DesignColors.DarkTheme.DarkPrimary.tone6
        }
    // Both styles are resolved during composition, even for hidden dividers, so the drawBehind
    // lambda only reads ready values.
    val startDividerStyle = headerDividerStyle(startDividerActive)
    val endDividerStyle = headerDividerStyle(endDividerActive)
    // The background also covers the outer vertical padding, so dividers drawn on the inner row
    // stop extraSmall short of the cell's top and bottom.
    Box(
        modifier =
            modifier
                .background(headerBackground)
                .padding(vertical = TangleDesignSystem.spacing.extraSmall),
        contentAlignment = if (isEnd) Alignment.CenterEnd else Alignment.CenterStart,
    ) {
        // drawBehind comes before the inner padding, so dividers span the row's full bounds while
        // the content is inset. The side the content aligns to gets large padding and the opposite
        // side gets small.
        Row(
            modifier =
                Modifier
                    .fillMaxSize()
                    .height(SizeTokens.IconSizes.size20)
                    .drawBehind {
                        if (showStartDivider) {
                            // The line is centered at half the stroke width so the whole stroke
                            // stays inside the row. For example, a 4px stroke is drawn at x=2 and
                            // covers 0 to 4.
                            val stroke = startDividerStyle.width.toPx()
                            drawLine(
                                color = startDividerStyle.color,
                                start = Offset(stroke / 2f, 0f),
                                end = Offset(stroke / 2f, size.height),
                                strokeWidth = stroke,
                            )
                        }
                        if (showEndDivider) {
                            // This mirrors the start divider. For example, with width 100px and a
                            // 4px stroke, the line sits at x=98 and covers 96 to 100.
                            val stroke = endDividerStyle.width.toPx()
                            drawLine(
                                color = endDividerStyle.color,
                                start = Offset(size.width - stroke / 2f, 0f),
                                end = Offset(size.width - stroke / 2f, size.height),
                                strokeWidth = stroke,
                            )
                        }
                    }.padding(
                        start = if (isEnd) TangleDesignSystem.spacing.small else TangleDesignSystem.spacing.large,
                        top = TangleDesignSystem.spacing.extraSmall,
                        end = if (isEnd) TangleDesignSystem.spacing.large else TangleDesignSystem.spacing.small,
                        bottom = TangleDesignSystem.spacing.extraSmall,
                    ),
            horizontalArrangement =
                Arrangement.spacedBy(
                    space = TangleDesignSystem.spacing.small,
                    alignment = if (isEnd) Alignment.End else Alignment.Start,
                ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // End-aligned headers show the sort icon before the text, others after it.
            when {
                isEnd && sortDirection != null -> HeaderSortIcon(sortDirection)
                else -> Unit
            }
            // With showText false, only the caret renders, if one is set. The label is held to one
            // line and ends in an ellipsis when too long.
            if (showText) {
                TangleText(
                    text = text,
                    style = TangleDesignSystem.typography.textStyle(),
                    color = textColor,
                    maxLines = 1,
                    softWrap = false,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            when {
                // For non-end alignment, the caret follows the label.
                !isEnd && sortDirection != null -> HeaderSortIcon(sortDirection)
                else -> Unit
            }
        }
    }
}

/**
 * Active dividers use the secondary accent at width2. Inactive ones use primary accent tone2 at
 * width1.
 */
fun headerDividerStyle(active: Boolean): TangleTableHeaderDividerStyle =
    if (active) {
        TangleTableHeaderDividerStyle(
            color = DesignColors.AccentTheme.AccentSecondary.tone1,
            width = BorderWidths.width2,
        )
    } else {
        TangleTableHeaderDividerStyle(
            color = DesignColors.AccentTheme.AccentPrimary.tone2,
            width = BorderWidths.width1,
        )
    }

/**
 * Only Descending gives caretDown; any other direction gives caretUp. The icon has no content
 * description.
 */
@Composable
private fun HeaderSortIcon(direction: TangleTableHeaderSortDirection) {
    val icon =
        if (direction == TangleTableHeaderSortDirection.Descending) {
            AppIcons.caretDown
        } else {
            AppIcons.caretUp
        }
    TangleIcon(
        imageVector = icon,
        contentDescription = null,
        modifier = Modifier.size(SizeTokens.IconSizes.size16),
        tint = DesignColors.LightTheme.LightSecondary.tone2,
    )
}
