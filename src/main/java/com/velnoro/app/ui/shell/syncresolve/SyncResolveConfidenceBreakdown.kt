/*
 * Renders a confidence view made of a single horizontal stacked bar above a legend, plus a
 * standalone percent pill. SyncResolveConfidenceBreakdown passes the same segment list and instant
 * flag to both the graph and the legend, so bars and legend rows line up by index and share
 * colors. Bar weights and legend counts both animate toward each segment's count, clamped at zero.
 * The instant flag swaps their 300 ms tweens for snaps. The bars are painted in a drawBehind
 * modifier that subtracts weight-scaled gaps from the width and then splits the rest by weight.
 */
package com.velnoro.app.ui.shell.syncresolve

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.animateIntAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.designsystem.tokens.MotionTokens
import com.velnoro.p3.ui.designsystem.tokens.SizeTokens

/** Minimum height of the percent badge. */
private val PercentBadgeHeight = 24.dp

/** Dot size in the percent badge. */
private val DotSize = 6.dp

/**
 * Confidence breakdown: a stacked bar graph of the segments above a legend that lists each
 * segment's label and count.
 */
@Composable
fun SyncResolveConfidenceBreakdown(
    segments: List<SyncResolveConfidenceSegment>,
    modifier: Modifier = Modifier,
    instant: Boolean = false,
) {
    val spacing = TangleDesignSystem.spacing
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(spacing.space24),
        horizontalAlignment = Alignment.Start,
    ) {
        SyncResolveConfidenceGraph(segments, instant)
        SyncResolveConfidenceLegend(segments, instant)
    }
}

@Composable
private fun SyncResolveConfidenceGraph(
    segments: List<SyncResolveConfidenceSegment>,
    instant: Boolean,
) {
    val spacing = TangleDesignSystem.spacing
    val radii = TangleDesignSystem.radii
    // Each segment gets its own animateFloatAsState call inside map, and Compose matches that
    // state to the segment by call position, not by label. Reordering the segments therefore hands
    // one segment's in-flight animation to another.
    val animatedWeights = segments.map { segment ->
        animateFloatAsState(
            targetValue = segment.count.coerceAtLeast(0).toFloat(),
            animationSpec = countSpec(instant),
            label = "confidence-weight-${segment.label}",
        ).value
    }
    // This uses the same 0.01 threshold as the early return in confidenceBarsModifier. The track
    // switches to its empty color at the point where the bars stop being drawn.
    val hasAnyItems = animatedWeights.sum() > 0.01f
    // Track color differs between the empty and the filled state.
    val baseColor = if (hasAnyItems) {
        DesignColors.ContrastTheme.ContrastPrimary.tone3
    } else {
        DesignColors.ContrastTheme.ContrastPrimary.tone5
    }
    val segmentColors = segments.map { it.color }
    // The clip comes before background and the bars' drawBehind in the chain, so both the track
    // and the ends of the outer bars get the rounded corners.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(spacing.space16)
            .clip(RoundedCornerShape(radii.spacingMax))
            .background(baseColor)
            .then(Modifier.confidenceBarsModifier(
                weights = animatedWeights,
                colors = segmentColors,
                gap = spacing.space4,
            )),
    )
}

/**
 * Draws the stacked bars inside the rounded container, each bar's width proportional to its weight.
 *
 * The gap after bar `i` is `gap × ratio_i × max(ratio_j for j > i)`, where
 * `ratio = weight / (weight + 0.5)`, so gaps shrink next to near-empty bars.
 */
private fun Modifier.confidenceBarsModifier(
    weights: List<Float>,
    colors: List<Color>,
    gap: Dp,
): Modifier = drawBehind {
    val gapPx = gap.toPx()
    val total = weights.sum()
    // When the weights sum to at most 0.01, nothing is drawn and only the container's track color
    // shows.
    if (total <= 0.01f) return@drawBehind

    // This maps each weight into the range 0 to 1, approaching 1 as the weight grows. A weight of
    // 0 gives 0, 0.5 gives 0.5, and 3 gives about 0.857. A bar with weight 0 therefore contributes
    // no gap.
    val ratios = weights.map { (it / (it + 0.5f)).coerceIn(0f, 1f) }
    val gaps = List(weights.size) { index ->
        val currentWeight = ratios[index]
        // The last bar has nothing after it, so it gets 0. A bar followed only by empty bars also
        // gets no gap. For example, with weights [3, 0, 2] and a 4 px gap, the ratios are [0.857,
        // 0, 0.8]. The gaps are then 4 × 0.857 × 0.8 ≈ 2.74, then 4 × 0 × 0.8 = 0, then 0.
        val largestTail = ratios.drop(index + 1).maxOrNull() ?: 0f
        gapPx * currentWeight * largestTail
    }
    val gapTotal = gaps.sum()
    // Gaps are taken out of the width first, so the bars and gaps together fill the container
    // exactly. Continuing the example with a 100 px width, about 97.26 px remains for the bars.
    // The bars become about 58.36, 0 and 38.90 px, since each is 97.26 × weight / 5.
    val availableWidth = (size.width - gapTotal).coerceAtLeast(0f)

    var left = 0f
    weights.forEachIndexed { index, weight ->
        val barWidth = availableWidth * (weight / total)
        // Zero-width bars are skipped so no empty rectangle is drawn. Their gap is still added
        // below, so the positions of later bars stay consistent.
        if (barWidth > 0f) {
            drawRect(
                color = colors[index],
                topLeft = Offset(left, 0f),
                size = Size(barWidth, size.height),
            )
        }
        left += barWidth + gaps[index]
    }
}

/**
 * Legend list — one row per segment.
 */
@Composable
private fun SyncResolveConfidenceLegend(
    segments: List<SyncResolveConfidenceSegment>,
    instant: Boolean,
) {
    val spacing = TangleDesignSystem.spacing
    Column(
        verticalArrangement = Arrangement.spacedBy(spacing.space12),
        horizontalAlignment = Alignment.Start,
    ) {
        segments.forEach { segment ->
            SyncResolveConfidenceLegendRow(
                label = segment.label,
                count = segment.count,
                color = segment.color,
                instant = instant,
            )
        }
    }
}

@Composable
private fun SyncResolveConfidenceLegendRow(
    label: String,
    count: Int,
    color: Color,
    instant: Boolean,
) {
    val spacing = TangleDesignSystem.spacing
    // Same duration and easing as countSpec, but for an Int, so the legend number moves in step
    // with its bar.
    val animatedCount by animateIntAsState(
        targetValue = count.coerceAtLeast(0),
        animationSpec = if (instant) {
            snap()
        } else {
            tween(300, easing = MotionTokens.Easings.EmphasizedEasing)
        },
        label = "confidence-count-$label",
    )
    // Even in instant mode the badge fades in and out over 80 ms rather than snapping. Only the
    // horizontal expand and shrink are dropped.
    val transitionMillis = if (instant) 80 else 200
    androidx.compose.foundation.layout.Row(
        horizontalArrangement = Arrangement.spacedBy(spacing.space16),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(DotSize)
                .clip(CircleShape)
                .background(color),
        )
        androidx.compose.foundation.layout.Row(
            horizontalArrangement = Arrangement.spacedBy(spacing.space8),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TangleText(
                text = label,
                style = TangleDesignSystem.typography.labelStyle,
                color = if (count > 0) {
                    DesignColors.DarkTheme.DarkPrimary.tone1
                } else {
                    DesignColors.DarkTheme.DarkPrimary.tone8
                },
            )
            // The count badge is shown only while the segment has items.
            AnimatedVisibility(
                visible = count > 0,
                enter = fadeIn(tween(transitionMillis)) + if (instant) fadeIn(tween(transitionMillis)) else expandHorizontally(tween(transitionMillis)),
                exit = fadeOut(tween(transitionMillis)) + if (instant) fadeOut(tween(transitionMillis)) else shrinkHorizontally(tween(transitionMillis)),
            ) {
                // The badge shows the animated value. When a count falls to 0, the exiting badge
                // counts down while it fades out instead of jumping to 0.
                SyncResolveConfidenceCountBadge(animatedCount)
            }
        }
    }
}

@Composable
private fun countSpec(instant: Boolean): FiniteAnimationSpec<Float> = if (instant) {
    snap()
} else {
    tween(300, easing = MotionTokens.Easings.EmphasizedEasing)
}

/**
 * Pill showing [percent], clamped to 0–100, followed by "%".
 */
@Composable
fun SyncResolveConfidencePercentBadge(
    percent: Int,
    background: Color,
    textColor: Color,
    modifier: Modifier = Modifier,
    /**
     * Optional dot rendered to the left of the "%" label. When set, lays out as a
     * `Row(dot, "X%")` pill; otherwise renders a label-only pill.
     */
    dotColor: Color? = null,
) {
    // Only the dot variant enforces the 24 dp minimum height and uses horizontal padding alone.
    // The label-only variant gets its height from vertical padding instead.
    if (dotColor != null) {
        // Dot variant — dot and label side by side in a Row.
        Row(
            modifier = modifier
                .heightIn(min = PercentBadgeHeight)
                .clip(RoundedCornerShape(TangleDesignSystem.radii.spacingMd))
                .background(background)
                .padding(horizontal = TangleDesignSystem.spacing.space8),
            horizontalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.space4),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(DotSize)
                    .clip(CircleShape)
                    .background(dotColor),
            )
            TangleText(
                text = "${percent.coerceIn(0, 100)}%",
                style = TangleDesignSystem.typography.uiXsSemiBold,
                color = textColor,
                maxLines = 1,
                softWrap = false,
            )
        }
        // This return keeps the label-only pill below from being emitted after the dot variant.
        return
    }
    // Label-only variant — solid pill, centered.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(TangleDesignSystem.radii.spacingMd))
            .background(background)
            .padding(
                horizontal = TangleDesignSystem.spacing.space8,
                vertical = TangleDesignSystem.spacing.space4,
            ),
        contentAlignment = Alignment.Center,
    ) {
        TangleText(
            text = "${percent.coerceIn(0, 100)}%",
            style = TangleDesignSystem.typography.uiXsSemiBold,
            color = textColor,
            maxLines = 1,
            softWrap = false,
        )
    }
}

@Composable
private fun SyncResolveConfidenceCountBadge(count: Int) {
    val spacing = TangleDesignSystem.spacing
    // The badge has only horizontal padding, so its height follows the text line. The fully
    // rounded corners make it a pill at any digit count.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(TangleDesignSystem.radii.spacingMax))
            .background(DesignColors.ContrastTheme.ContrastPrimary.tone7)
            .padding(horizontal = spacing.space4),
        contentAlignment = Alignment.TopStart,
    ) {
        TangleText(
            text = count.toString(),
            style = TangleDesignSystem.typography.uiXsMedium,
            color = DesignColors.DarkTheme.DarkPrimary.tone6,
        )
    }
}
