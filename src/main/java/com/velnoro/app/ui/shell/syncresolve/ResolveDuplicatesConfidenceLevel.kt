/*
 * Draws a confidence indicator for a possible duplicate: a label with the percentage, a
 * ten-segment bar, and an optional supporting line. createRowModel turns the appearance tier and
 * the raw percentage into default texts, colours and segment counts. The public composable then
 * replaces any field the caller passed as non-null and lays out the result. It reads the shell
 * chrome from a composition local. In Compact mode the content aligns to the start and the bar
 * fills the width; otherwise the content aligns to the end and the bar has a fixed width.
 */
package com.velnoro.app.ui.shell.syncresolve

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.mobile.ui.shell.host.ShellChrome
import com.velnoro.mobile.ui.shell.host.ShellChromeLocals
import androidx.compose.ui.unit.dp
import com.velnoro.p3.ui.designsystem.tokens.SizeTokens

@Composable
fun ResolveDuplicatesConfidenceLevel(
    appearance: ResolveDuplicatesConfidenceAppearance,
    percentage: Int,
    modifier: Modifier = Modifier,
    label: String? = null,
    supportingText: String? = null,
    emphasisColor: Color? = null,
    countedColor: Color? = null,
) {
    // The defaults come from the tier, and each nullable parameter below replaces only its own
    // field, so a null argument keeps the tier's value.
    val defaults = createRowModel(appearance, percentage)
    val model = defaults.copy(
        label = label ?: defaults.label,
        supportingText = supportingText ?: defaults.supportingText,
        emphasisColor = emphasisColor ?: defaults.emphasisColor,
        countedColor = countedColor ?: defaults.countedColor,
    )
    val spacing = TangleDesignSystem.spacing
    val typography = TangleDesignSystem.typography
    // Compact chrome switches both the column alignment here and the bar width further down.
    val compact = ShellChromeLocals.chromeLocal.current == ShellChrome.Compact
    val horizontalAlignment = if (compact) Alignment.Start else Alignment.End

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(spacing.space8),
        horizontalAlignment = horizontalAlignment,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(spacing.space6),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TangleText(
                text = model.label,
                style = typography.uiSmRegular,
                color = DesignColors.DarkTheme.DarkPrimary.tone4,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The percentage text is already clamped, so an input of 130 is shown as 100%.
            TangleText(
                text = model.percentage,
                style = typography.uiLgBold,
                color = model.emphasisColor,
                maxLines = 1,
                softWrap = false,
            )
        }

        // One segment per ten percent: counted segments first, then the rest.
        Row(
            modifier = Modifier
                .then(
                    if (compact) {
                        // In compact chrome the bar stretches across the column; otherwise it
                        // takes a fixed breakpoint width.
                        Modifier.fillMaxWidth()
                    } else {
                        Modifier.width(SizeTokens.BreakpointSizes.size220)
                    },
                )
                .height(6.dp)
                .clip(RoundedCornerShape(TangleDesignSystem.radii.pill)),
            horizontalArrangement = Arrangement.spacedBy(spacing.space2),
            verticalAlignment = Alignment.Top,
        ) {
            // Equal weights give every segment the same width, so 73% draws 7 counted segments
            // followed by 3 remaining ones.
            repeat(model.counted) {
                ConfidenceSegment(
                    color = model.countedColor,
                    modifier = Modifier.weight(1f),
                )
            }
            repeat(model.notCounted) {
                ConfidenceSegment(
                    color = DesignColors.ContrastTheme.ContrastPrimary.tone7,
                    modifier = Modifier.weight(1f),
                )
            }
        }

        // Blank supporting text hides this line completely, including an empty string passed by
        // the caller, which overrides the tier default because it is not null.
        if (model.supportingText.isNotBlank()) {
            TangleText(
                text = model.supportingText,
                style = typography.uiXsMedium,
                color = model.emphasisColor,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * Draws one bar segment, whose width comes from the weight modifier passed in; the parent row's
 * pill clip rounds only the outer ends of the whole bar.
 */
@Composable
private fun ConfidenceSegment(
    color: Color,
    modifier: Modifier,
) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(6.dp)
            .background(color),
    )
}

/**
 * Every tier derives the percentage text and segment counts from the clamped value in the same
 * way; only the texts and colours differ.
 */
private fun createRowModel(
    appearance: ResolveDuplicatesConfidenceAppearance,
    percentage: Int,
): ConfidenceRowModel {
    // Out-of-range input is clamped first, so -5 becomes 0% with no counted segments.
    val clampedPercentage = percentage.coerceIn(0, 100)
    // Integer division rounds down, so 99 gives 9 counted segments and only 100 fills all ten;
    // with the cap, 10 - counted never goes negative.
    val counted = (clampedPercentage / 10).coerceAtMost(10)

    // The caller chooses the tier rather than deriving it from the percentage, so a Low tier can
    // still show 95%.
    return when (appearance) {
        ResolveDuplicatesConfidenceAppearance.High -> ConfidenceRowModel(
            label = "High-confidence match",
            percentage = "$clampedPercentage%",
            counted = counted,
            notCounted = 10 - counted,
            supportingText = "Very likely to be the same track.",
            emphasisColor = DesignColors.DarkTheme.DarkSecondary.tone4,
            countedColor = DesignColors.LightTheme.LightSecondary.tone4,
        )

        ResolveDuplicatesConfidenceAppearance.Medium -> ConfidenceRowModel(
            label = "Medium-confidence match",
            percentage = "$clampedPercentage%",
            counted = counted,
            notCounted = 10 - counted,
            supportingText = "Possibly the same track.",
            emphasisColor = DesignColors.DarkTheme.DarkTertiary.tone1,
            countedColor = DesignColors.LightTheme.LightTertiary.tone1,
        )

        // The Low tier colours its counted segments with a background tone instead of a tertiary
        // tone.
        ResolveDuplicatesConfidenceAppearance.Low -> ConfidenceRowModel(
            label = "Low-confidence match",
            percentage = "$clampedPercentage%",
            counted = counted,
            notCounted = 10 - counted,
            supportingText = "Possible match: check before merging",
            emphasisColor = DesignColors.DarkTheme.DarkTertiary.tone2,
            countedColor = DesignColors.LightTheme.LightBackground.tone1,
        )
    }
}
