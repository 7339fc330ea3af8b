/*
 * Provides a pull-to-refresh wrapper that reveals a branded indicator above the content as the
 * user drags, and draws the mark in the indicator. CompactPullToRefresh keeps the material3 pull
 * state, tracks whether a finger is down, and bundles both with the current refreshing flag into
 * one PullRefreshIndicatorState. That state either drives an inline content offset and indicator,
 * or is published through a composition local so that CompactPullRefreshSlot and
 * compactPullRefreshContentOffset can place them elsewhere. The region derives a label, a haptic
 * cue and the mark's drawing mode from the pull fraction, the finger state and the refreshing
 * flag.
 */
package com.velnoro.p3.ui.shell.compact.refresh

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredHeight
import androidx.compose.foundation.layout.size
import androidx.compose.material3.pulltorefresh.pullToRefresh
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.tokens.CompositionFlags
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.designsystem.tokens.MotionTokens
import com.velnoro.p3.ui.designsystem.tokens.Palettes
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Full height of the indicator region; it is revealed in proportion to indicatorOffset, not
 * resized.
 */
private val PullRegionHeight = 92.dp
private val IndicatorTopPadding = 18.dp
/**
 * Drag distance passed to pullToRefresh as the refresh trigger; it is separate from the region
 * height.
 */
private val RefreshThreshold = 64.dp

private const val TangleCascadePathData =
    "M6.40293 21.9993C3.22905 22.0659 2.01779 17.5854 4.63328 15.8572C5.17263 15.4923 5.87932 15.368 6.50326 15.211C8.56254 14.6663 10.2974 13.1109 11.0436 11.0851C11.2736 10.5282 11.0872 9.89533 10.5277 9.63776C9.12716 8.94573 7.41097 8.9831 6.00162 9.6385C4.90423 10.2772 3.92146 10.8923 2.62708 10.2769C0.245943 9.31802 0.563403 5.79234 3.02364 5.1721C4.78047 4.75244 6.06496 6.37521 7.70646 6.48068C9.75952 6.72678 11.3113 5.74053 12.6097 4.32501C18.3943 -2.52613 27.5725 7.44472 20.3364 12.6087C19.1794 13.4343 17.8271 14.5234 18.3991 16.0444C18.5844 16.5899 19.0926 17.0895 19.343 17.5888C19.8839 18.6679 19.45 20.0701 18.4621 20.7162C16.3211 22.0748 13.8741 19.5028 15.164 17.3771C15.4226 16.9633 15.6851 16.567 15.8517 16.0937C16.9 13.525 14.8334 13.3462 13.0216 14.4801C11.6599 15.2784 10.2645 16.8135 9.86717 18.5469C9.64162 20.4257 8.43732 21.9782 6.46518 21.9996H6.40366L6.40293 21.9993Z"

/**
 * Defaults to null, so the slot and offset helpers do nothing outside a CompactPullToRefresh that
 * sets provideIndicatorState.
 */
private val LocalCompactRefreshState = compositionLocalOf<PullRefreshIndicatorState?> { null }

@Composable
fun CompactPullToRefresh(
    refreshing: Boolean,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    provideIndicatorState: Boolean = false,
    content: @Composable () -> Unit,
) {
    val pullState = rememberPullToRefreshState()
    val pullRegionPx = with(LocalDensity.current) { PullRegionHeight.toPx() }
    // Wrapped as state so the threshold snapshotFlow and the indicator state read the latest
    // refreshing value without being recreated.
    val currentRefreshing = rememberUpdatedState(refreshing)
    val isFingerDown = remember { mutableStateOf(false) }
    // Keyed on pullState and the pixel height, so a density change builds a new indicator state.
    // The two state holders are passed by reference, so later updates stay visible.
    val indicatorState = remember(pullState, pullRegionPx) {
        PullRefreshIndicatorState(pullState, pullRegionPx, currentRefreshing, isFingerDown)
    }
    val haptic = LocalHapticFeedback.current
    // Fire once when the user pulls past the threshold. `distinctUntilChanged`
    // lets it fire again only after the condition has turned false.
    LaunchedEffect(indicatorState) {
        // The block is re-evaluated whenever the finger state, the refreshing flag or the pull
        // fraction changes. Without the finger check, the fraction easing back after release could
        // trigger the haptic again.
        snapshotFlow {
            indicatorState.isFingerDown &&
                !currentRefreshing.value &&
                indicatorState.distanceFraction >= 1f
        }
            .distinctUntilChanged()
            .collect { reached ->
                if (reached) haptic.performHapticFeedback(HapticFeedbackType.GestureThresholdActivate)
            }
    }
    Box(
        modifier = modifier
            .fillMaxSize()
            .clipToBounds()
            .pointerInput(Unit) {
                // Initial pass sees presses before pullToRefresh consumes them.
                awaitPointerEventScope {
                    while (true) {
                        val event = awaitPointerEvent(PointerEventPass.Initial)
                        // True while any pointer is pressed, so lifting one of two fingers keeps
                        // it true.
                        isFingerDown.value = event.changes.any { it.pressed }
                    }
                }
            }
            .pullToRefresh(
                isRefreshing = refreshing,
                state = pullState,
                enabled = enabled,
                threshold = RefreshThreshold,
                onRefresh = onRefresh,
            )
            .testTag("compact-pull-refresh:container"),
        contentAlignment = Alignment.TopStart,
    ) {
        // In this mode neither the offset nor the indicator is applied here. The caller must place
        // CompactPullRefreshSlot and use compactPullRefreshContentOffset itself.
        if (provideIndicatorState) {
            CompositionLocalProvider(LocalCompactRefreshState provides indicatorState) {
                content()
            }
        } else {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .offset { IntOffset(x = 0, y = indicatorState.indicatorOffset) },
                contentAlignment = Alignment.TopStart,
            ) {
                content()
            }
            // Composed after the content, so the Box stacks the indicator on top of the shifted
            // content.
            CompactPullRefreshRegion(indicatorState)
        }
    }
}

@Composable
fun CompactPullRefreshSlot() {
    // Draws nothing when no provider is present.
    val indicatorState = LocalCompactRefreshState.current ?: return
    CompactPullRefreshRegion(indicatorState)
}

@Composable
fun Modifier.compactPullRefreshContentOffset(): Modifier {
    // Returns the receiver unchanged when there is no provider.
    val indicatorState = LocalCompactRefreshState.current ?: return this
    return offset { IntOffset(x = 0, y = indicatorState.indicatorOffset) }
}

@Composable
private fun CompactPullRefreshRegion(indicatorState: PullRefreshIndicatorState) {
    // The region leaves composition entirely when nothing is pulled and no refresh is running.
    val visible = indicatorState.distanceFraction > 0f || indicatorState.isRefreshing
    if (!visible) return
    val regionHeightPx = indicatorState.regionPx.roundToInt()
    // Clipping plus a reported height smaller than the measured one shows only the top slice of
    // the region. For example, if the region measures 184px and indicatorOffset is 92, the layout
    // is 92px tall and the upper half of the indicator is visible.
    val revealModifier = Modifier
        .fillMaxWidth()
        .clipToBounds()
        .layout { measurable, constraints ->
            val height = indicatorState.indicatorOffset.coerceAtLeast(0)
            // The child is always measured at the full region height, so its contents never squash
            // while being revealed.
            val placeable = measurable.measure(
                constraints.copy(minHeight = regionHeightPx, maxHeight = regionHeightPx),
            )
            layout(placeable.width, height) { placeable.place(0, 0) }
        }
    PullRegion(
        progress = indicatorState.distanceFraction,
        refreshing = indicatorState.isRefreshing,
        fingerDown = indicatorState.isFingerDown,
        modifier = revealModifier,
    )
}

@Composable
private fun PullRegion(
    progress: Float,
    refreshing: Boolean,
    fingerDown: Boolean,
    modifier: Modifier,
) {
    val reached = progress >= 1f
    // The release prompt shows only while the finger is still down. After release, the label falls
    // back to "Pull to sync" until refreshing turns true.
    val releaseToSync = reached && fingerDown && !refreshing
    val label = when {
        refreshing -> "Syncing"
        releaseToSync -> "Release to sync"
        else -> "Pull to sync"
    }
    Column(
        modifier = modifier
            .requiredHeight(PullRegionHeight)
            .padding(top = IndicatorTopPadding)
            .semantics {
                // Announce each label change as it happens.
                liveRegion = LiveRegionMode.Polite
                contentDescription = label
            }
            .testTag("compact-pull-refresh:indicator"),
        verticalArrangement = Arrangement.spacedBy(4.dp, Alignment.Top),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CompactPullRefreshMark(progress = progress, reached = reached, refreshing = refreshing)
        // A fixed-height slot keeps the mark from shifting when the release text appears or
        // disappears.
        Box(modifier = Modifier.height(18.dp), contentAlignment = Alignment.Center) {
            if (releaseToSync) {
                TangleText(
                    text = "Release to sync",
                    modifier = Modifier.testTag("compact-pull-refresh:release"),
                    style = TangleDesignSystem.typography.body.copy(fontSize = 13.sp, lineHeight = 18.sp),
                    color = DesignColors.DarkTheme.DarkPrimary.instance.tone1,
                )
            }
        }
    }
}

@Composable
fun CompactPullRefreshMark(
    progress: Float,
    reached: Boolean,
    refreshing: Boolean,
    modifier: Modifier = Modifier,
) {
    // When isDark is true, the fill snaps instead of tweening, and refreshMotion is null, so no
    // infinite animation runs.
    val isDark = CompositionFlags.prefersReducedMotion.current
    // Fades the solid fill in over 160ms once the threshold is reached and back out when
    // refreshing starts or the pull drops below it.
    val fillProgress by animateFloatAsState(
        targetValue = if (reached && !refreshing) 1f else 0f,
        animationSpec = if (isDark) snap() else tween(160, easing = MotionTokens.Easings.emphasizedEasing),
        label = "pull-refresh-mark-fill",
    )
    // The infinite transition exists only while this branch is composed, so it is dropped as soon
    // as refreshing ends.
    val refreshMotion = if (refreshing && !isDark) {
        val transition = rememberInfiniteTransition(label = "pull-refresh-mark")
        // The chase start moves linearly around the whole outline every 1400ms and jumps back to 0
        // on each restart.
        val drawStart = transition.animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(tween(1_400, easing = LinearEasing)),
            label = "pull-refresh-mark-chase",
        )
        // The chase length grows from 12% to 42% of the outline and back, each leg taking 700ms.
        val drawLength = transition.animateFloat(
            initialValue = 0.12f,
            targetValue = 0.42f,
            animationSpec = infiniteRepeatable(
                animation = tween(700, easing = MotionTokens.Easings.emphasizedEasing),
                repeatMode = RepeatMode.Reverse,
            ),
            label = "pull-refresh-mark-stretch",
        )
        drawStart to drawLength
    } else {
        null
    }
    val mutedMarkColor = Palettes.BrandPalette.brandNeutral
    val fillColor = Palettes.PrimaryScale.base
    // Parsed once per composition instance rather than on every draw.
    val path = remember { PathParser().parsePathString(TangleCascadePathData).toPath() }
    // The path is measured as closed, so the length includes the closing edge and segments can run
    // up to the start point.
    val measure = remember(path) { PathMeasure().apply { setPath(path, true) } }
    // Reused across frames to avoid allocation, so it must be reset before each draw.
    val segmentPath = remember { Path() }
    Canvas(
        modifier = modifier
            .size(44.dp)
            .testTag("compact-pull-refresh:mark"),
    ) {
        val bounds = path.getBounds()
        val strokePx = 2.5f.dp.toPx()
        // Leaves room for the stroke and keeps the aspect ratio. With a 44px canvas, a 2.5px
        // stroke and 20×17 path bounds, the scale is min(41.5/20, 41.5/17), which is 2.075.
        val scale = min((size.width - strokePx) / bounds.width, (size.height - strokePx) / bounds.height)
        val translateX = (size.width - bounds.width * scale) / 2f - bounds.left * scale
        val translateY = (size.height - bounds.height * scale) / 2f - bounds.top * scale
        val outline = Stroke(
            width = strokePx / scale,
            cap = StrokeCap.Round,
            join = StrokeJoin.Round,
        )
        val total = measure.length
        withTransform({
            translate(translateX, translateY)
            this.scale(scale, scale, Offset.Zero)
        }) {
            drawPath(path = path, color = mutedMarkColor, style = outline)
            val fillsWithProgress = fillProgress > 0f
            if (fillsWithProgress) drawPath(path = path, color = fillColor.copy(alpha = fillProgress))
            // Without this reset, segments from earlier frames would accumulate in the reused
            // path.
            segmentPath.reset()
            if (refreshMotion != null) {
                val start = refreshMotion.first.value * total
                val length = refreshMotion.second.value * total
                val end = start + length
                // When the chase runs past the end, the remainder wraps to the start. With total
                // 100, start 90 and length 30, the segments are 90..100 and 0..20. Each begins
                // with its own move, so they stay separate pieces.
                measure.getSegment(start, min(end, total), segmentPath, true)
                if (end > total) measure.getSegment(0f, end - total, segmentPath, true)
            } else {
                // Once the threshold is reached, or during a refresh with isDark true, the full
                // outline is traced. Otherwise, the traced length follows the pull. For example,
                // progress 0.3 traces 30% of the outline.
                val drawLine = !refreshing && !reached
                val drawProgress = if (drawLine) progress.coerceIn(0f, 1f) else 1f
                if (drawProgress > 0f) measure.getSegment(0f, drawProgress * total, segmentPath, true)
            }
            drawPath(path = segmentPath, color = fillColor, style = outline)
        }
    }
}

@Composable
fun CompactLoadingMarkInCompose(modifier: Modifier = Modifier) {
    // Reuses the refreshing mode of the mark as a standalone loader: an endless chase, or a static
    // full outline when isDark is true.
    CompactPullRefreshMark(progress = 1f, reached = false, refreshing = true, modifier = modifier)
}

@Composable
fun TangleMarkGlyph(
    progress: Float,
    modifier: Modifier = Modifier,
    color: Color = Palettes.BrandPalette.brandNeutral,
) {
    val fillColor = Palettes.PrimaryScale.base
    val path = remember { PathParser().parsePathString(TangleCascadePathData).toPath() }
    Canvas(modifier = modifier) {
        val bounds = path.getBounds()
        // There is no stroke inset here, because the glyph draws only fills.
        val scale = min(size.width / bounds.width, size.height / bounds.height)
        val translateX = (size.width - bounds.width * scale) / 2f - bounds.left * scale
        val translateY = (size.height - bounds.height * scale) / 2f - bounds.top * scale
        withTransform({
            translate(translateX, translateY)
            this.scale(scale, scale, Offset.Zero)
        }) {
            drawPath(path = path, color = color)
            val clampedProgress = progress.coerceIn(0f, 1f)
            if (clampedProgress > 0f) {
                // The fill rises from the bottom of the mark in proportion to progress.
                val filledTop = bounds.bottom - bounds.height * clampedProgress
                clipRect(
                    left = bounds.left - 1f,
                    top = filledTop,
                    right = bounds.right + 1f,
                    bottom = bounds.bottom + 1f,
                    clipOp = ClipOp.Intersect,
                ) {
                    drawPath(path = path, color = fillColor)
                }
            }
        }
    }
}

/**
 * Caps the pull at 125% of the region before converting to pixels. For a 184px region, 0.5 gives
 * 92px, and 1.5 is clamped to 1.25, giving 230px.
 */
internal fun progressToPixels(progress: Float, regionPx: Float): Int =
    (progress.coerceIn(0f, 1.25f) * regionPx).roundToInt()
