/*
 * Draws placeholder table cells shown while data loads. Each public cell lays out fixed-size
 * rounded blocks, or star icons, in a color the caller passes in, wrapped in
 * `cellModifier(CellConfig())` and token-based padding. The color usually comes from
 * `rememberTangleTableSkeletonColor`, which cycles between two tones every 900 ms or holds the
 * first tone when `forceStatic` is set. `rememberTangleSkeletonPulse` gives the same timing as a
 * fraction. The cells take the color as a parameter and do not animate themselves, so one
 * remembered color can drive every cell of a table in step.
 */
package com.velnoro.p3.ui.designsystem.components

import androidx.compose.animation.animateColor
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.designsystem.tokens.MotionTokens
import com.velnoro.p3.ui.designsystem.tokens.SemanticColors
import com.velnoro.p3.ui.designsystem.tokens.SizeTokens

// Pulse fraction between 0 and 1; static at 0 when animations are disabled.
@Composable
internal fun rememberTangleSkeletonPulse(
    forceStatic: Boolean = false
): State<Float> {
    // The static branch still returns a `State`, so callers read `.value` the same way in both
    // branches. Nothing writes to it, so it stays at 0.
    return if (forceStatic) {
        remember { mutableFloatStateOf(0f) }
    } else {
        // With `RepeatMode.Reverse` the fraction rises from 0 to 1 over 900 ms and falls back over
        // the next 900 ms, so one full pulse takes 1.8 s.
        rememberInfiniteTransition(label = "tangle-skeleton-pulse").animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(
                    durationMillis = 900,
                    easing = MotionTokens.Easings.emphasizedEasing,
                ),
                repeatMode = RepeatMode.Reverse,
            ),
            label = "tangle-skeleton-pulse-fraction",
        )
    }
}

/**
 * Returns a plain `Color` rather than a `State`. Because `.value` is read here, the calling
 * composable recomposes on every animation frame. Pass the result down to the cells instead of
 * calling this once per cell.
 */
@Composable
internal fun rememberTangleTableSkeletonColor(
    forceStatic: Boolean = false
): Color {
    // The static color equals the animation's `initialValue`, so disabling motion shows the tone
    // the pulse would start from.
    return if (forceStatic) {
        DesignColors.ContrastTheme.ContrastPrimary.instance.tone7
    } else {
        rememberInfiniteTransition(label = "tangle-table-skeletons").animateColor(
            initialValue = DesignColors.ContrastTheme.ContrastPrimary.instance.tone7,
            targetValue = DesignColors.ContrastTheme.ContrastPrimary.instance.tone8,
            animationSpec = infiniteRepeatable(
                animation = tween(
                    durationMillis = 900,
                    easing = MotionTokens.Easings.emphasizedEasing,
                ),
                repeatMode = RepeatMode.Reverse,
            ),
            label = "tangle-table-skeleton-color",
        ).value
    }
}

/**
 * Draws one 48×12 dp bar. Only `End` alignment changes the layout: it swaps the paddings and moves
 * the bar to `CenterEnd`. For example, `Start` gets `cellLeading` on the left and `cellTrailing`
 * on the right, while `End` gets `cellTrailing` on the left and `cellLeading` on the right.
 */
@Composable
fun TangleTableLoadingValueCell(
    skeletonColor: Color,
    modifier: Modifier = Modifier,
    alignment: TangleTableCellAlignment = TangleTableCellAlignment.Start,
    borderColor: Color = SemanticColors.RowColors.dividerColor,
) {
    // Every alignment value other than `End` falls back to the start-aligned layout.
    val isEndAligned = alignment == TangleTableCellAlignment.End
    Box(
        modifier = modifier.cellModifier(
            config = CellConfig(),
            borderColor = borderColor,
        ).padding(
            start = if (isEndAligned) TangleDesignSystem.spacing.cellTrailing() else TangleDesignSystem.spacing.cellLeading(),
            top = TangleDesignSystem.spacing.cellVertical(),
            end = if (isEndAligned) TangleDesignSystem.spacing.cellLeading() else TangleDesignSystem.spacing.cellTrailing(),
            bottom = TangleDesignSystem.spacing.cellVertical(),
        ),
        contentAlignment = if (isEndAligned) Alignment.CenterEnd else Alignment.CenterStart,
    ) {
        TangleTableSkeleton(
            width = 48.dp,
            height = 12.dp,
            color = skeletonColor,
            radius = TangleDesignSystem.radii.skeleton(),
        )
    }
}

/**
 * Draws three chip-shaped bars of 64, 64 and 24 dp, each 20 dp tall, with `cellVertical` gaps
 * between them. That is 152 dp of bars plus two gaps. There is no `borderColor` parameter, so
 * `cellModifier` uses its own default here.
 */
@Composable
fun TangleTableLoadingCollectionsCell(
    skeletonColor: Color,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier.cellModifier(
            config = CellConfig(),
        ).padding(
            start = TangleDesignSystem.spacing.cellLeading(),
            top = TangleDesignSystem.spacing.cellVertical(),
            end = TangleDesignSystem.spacing.cellTrailing(),
            bottom = TangleDesignSystem.spacing.cellVertical(),
        ),
        horizontalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.cellVertical()),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TangleTableSkeleton(
            width = 64.dp,
            height = 20.dp,
            color = skeletonColor,
            radius = TangleDesignSystem.radii.chip(),
        )
        TangleTableSkeleton(
            width = 64.dp,
            height = 20.dp,
            color = skeletonColor,
            radius = TangleDesignSystem.radii.chip(),
        )
        TangleTableSkeleton(
            width = 24.dp,
            height = 20.dp,
            color = skeletonColor,
            radius = TangleDesignSystem.radii.chip(),
        )
    }
}

/**
 * Draws three equal squares of icon size with a 10 dp corner radius. If `size20` is 20 dp, that
 * radius is half the side and the squares render as circles.
 */
@Composable
fun TangleTableLoadingSourcesCell(
    skeletonColor: Color,
    modifier: Modifier = Modifier,
    borderColor: Color = SemanticColors.RowColors.dividerColor,
) {
    Row(
        modifier = modifier.cellModifier(
            config = CellConfig(),
            borderColor = borderColor,
        ).padding(
            start = TangleDesignSystem.spacing.cellLeading(),
            top = TangleDesignSystem.spacing.cellVertical(),
            end = TangleDesignSystem.spacing.cellTrailing(),
            bottom = TangleDesignSystem.spacing.cellVertical(),
        ),
        horizontalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.cellVertical()),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The count is fixed at three, so the placeholder width does not depend on how many
        // sources the loaded row will have.
        repeat(3) {
            TangleTableSkeleton(
                width = SizeTokens.IconSizes.size20,
                height = SizeTokens.IconSizes.size20,
                color = skeletonColor,
                radius = 10.dp,
            )
        }
    }
}

/**
 * Draws five filled star icons tinted with the skeleton color instead of bars.
 * `contentDescription` is null, so the placeholder adds no text for accessibility services.
 */
@Composable
fun TangleTableLoadingRatingCell(
    skeletonColor: Color,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier.cellModifier(
            config = CellConfig(),
        ).padding(
            start = TangleDesignSystem.spacing.cellLeading(),
            top = TangleDesignSystem.spacing.cellVertical(),
            end = TangleDesignSystem.spacing.cellTrailing(),
            bottom = TangleDesignSystem.spacing.cellVertical(),
        ),
        contentAlignment = Alignment.CenterStart,
    ) {
        // The row width is fixed at 89 dp, so five `size16` icons and four `iconGap` spacings must
        // share that width whatever the tokens resolve to.
        Row(
            modifier = Modifier.width(89.dp),
            horizontalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.iconGap()),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            repeat(5) {
                TangleIcon(
                    icon = AppIcons.starFill,
                    contentDescription = null,
                    modifier = Modifier.size(SizeTokens.IconSizes.size16),
                    tint = skeletonColor,
                )
            }
        }
    }
}

@Composable
fun TangleTableLoadingInputCell(
    skeletonColor: Color,
    modifier: Modifier = Modifier,
) {
    // `width(44.dp)` comes before `cellModifier` and `padding`, so the 44 dp is the outer cell
    // width. The padding is taken out of it, which leaves less room for the centred square.
    Box(
        modifier = modifier.width(44.dp).cellModifier(
            config = CellConfig(),
        ).padding(
            start = TangleDesignSystem.spacing.cellLeading(),
            top = TangleDesignSystem.spacing.cellVertical(),
            end = TangleDesignSystem.spacing.cellTrailing(),
            bottom = TangleDesignSystem.spacing.cellVertical(),
        ),
        contentAlignment = Alignment.Center,
    ) {
        // Drawn inline rather than through `TangleTableSkeleton`. The corners use the `control`
        // radius, not the `skeleton` radius.
        Box(
            modifier = Modifier
                .size(SizeTokens.IconSizes.size20)
                .clip(RoundedCornerShape(TangleDesignSystem.radii.control()))
                .background(skeletonColor),
        )
    }
}

/**
 * Draws an artwork slot next to two stacked bars: a 96×16 dp title bar over a 64×12 dp bar.
 * `paddingStart` lets callers change only the leading inset and keep the other three token
 * paddings.
 */
@Composable
fun TangleTableLoadingTrackSummaryCell(
    skeletonColor: Color,
    modifier: Modifier = Modifier,
    paddingStart: Dp = TangleDesignSystem.spacing.cellLeading(),
    borderColor: Color = SemanticColors.RowColors.dividerColor,
    artworkContent: @Composable (Modifier) -> Unit,
) {
    Row(
        modifier = modifier.cellModifier(
            config = CellConfig(),
            borderColor = borderColor,
        ).padding(
            start = paddingStart,
            top = TangleDesignSystem.spacing.cellVertical(),
            end = TangleDesignSystem.spacing.cellTrailing(),
            bottom = TangleDesignSystem.spacing.cellVertical(),
        ),
        horizontalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.contentGap()),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 48 dp size and rounded clip reach the artwork only if `artworkContent` applies the
        // modifier it receives. Content that ignores it is laid out at its own size.
        artworkContent(
            Modifier
                .size(48.dp)
                .clip(RoundedCornerShape(TangleDesignSystem.radii.skeleton())),
        )
        // The column gap reuses `cellTrailing` spacing, so changing that token also moves the two
        // bars apart or together.
        Column(
            verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.cellTrailing()),
            horizontalAlignment = Alignment.Start,
        ) {
            TangleTableSkeleton(
                width = 96.dp,
                height = 16.dp,
                color = skeletonColor,
                radius = TangleDesignSystem.radii.skeleton(),
            )
            TangleTableSkeleton(
                width = 64.dp,
                height = 12.dp,
                color = skeletonColor,
                radius = TangleDesignSystem.radii.skeleton(),
            )
        }
    }
}

/**
 * Shared bar drawer. The modifier order is size, clip, then background. Clipping before the
 * background makes the fill take the rounded shape; with background first, the square fill would
 * be drawn under the clip and show sharp corners.
 */
@Composable
private fun TangleTableSkeleton(
    width: Dp,
    height: Dp,
    color: Color,
    radius: Dp,
) {
    Box(
        modifier = Modifier
            .size(width, height)
            .clip(RoundedCornerShape(radius))
            .background(color),
    )
}
