package com.velnoro.app.ui.shell.player

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.velnoro.p3.ui.designsystem.tokens.Dimens
import com.velnoro.p3.ui.designsystem.tokens.MotionTokens
import com.velnoro.p3.ui.designsystem.tokens.Palettes
import com.velnoro.p3.ui.designsystem.tokens.SpacingScale

private val ArtworkMaxWidth = 280.dp

private val ArtworkMinHeight = 200.dp

private val PaddingSmall = 24.dp

private val PaddingMedium = 24.dp

private val IconSize = 18.dp

private val BackgroundColor = Color(0xFF2A3446)

private val ButtonHeight = 56.dp

private val PlayerMaxHeight = 370.dp

@Composable
private fun BoxWithConstraintsScope.MobilePlayerBodyConstraints(state: MobilePlayerUiState, reduceMotion: Boolean, showEmptyState: Boolean, onEmptyAction: () -> Unit, artworkContent: @Composable (() -> Unit)?, onControlsAction: () -> Unit, onSeek: (Long) -> Unit, onPlayPause: () -> Unit, onPrevious: () -> Unit, onNext: () -> Unit, onQueue: () -> Unit, onOverflow: () -> Unit, inspectorContent: @Composable () -> Unit, scrollTrigger: Int, dimens: Dimens, spacing: SpacingScale, density: Density) {
    if (showEmptyState) {
        // Empty state sizes its artwork the same way, but pads by space16 on each side instead of
        // the 24dp used below.
        EmptyState(
            state.emptyMessage,
            maxHeight,
            minOf((maxWidth - spacing.space16 * 2), ArtworkMaxWidth, (maxHeight - PlayerMaxHeight).coerceAtLeast(ArtworkMinHeight)),
            onEmptyAction
        )
        return
    }
    // Artwork side is the smallest of the padded width, 280dp, and the height left after reserving
    // 370dp for the player, never below 200dp. Example: a 360x800dp box gives min(312, 280, 430) =
    // 280dp; at 360x500dp the leftover 130dp is raised to 200dp.
    val artworkSize = minOf((maxWidth - PaddingSmall * 2), ArtworkMaxWidth, (maxHeight - PlayerMaxHeight).coerceAtLeast(ArtworkMinHeight))

    // Negative durations are clamped to zero so the progress and seek math never sees a negative
    // range.
    val duration = state.durationMillis.coerceAtLeast(0L)
    // Progress only runs forward while playing and not loading; otherwise it stays at the reported
    // position.
    val progress = rememberRunningProgressMillis(state.progressMillis, state.progressReportedAtMillis, duration, (state.isPlaying && !state.isLoading))
    val scrollState = rememberScrollState()
    val scope = rememberCoroutineScope()

    // Scrolls the body back to the top whenever the trigger changes.
    LaunchedEffect(scrollTrigger) {
        scrollState.scrollTo(0)
    }
    // Holds the measured chrome column size in pixels, zero until the first layout.
    val sizeState = remember {
        mutableIntStateOf(0)
    }
    // Converted to pixels once per composition so it can be compared with scroll offsets.
    val buttonTargetPx = with(density) { (ButtonHeight).toPx() }
    // Derived so that recomposition happens only when the computed boolean flips, not on every
    // scroll pixel.
    val hasBackHistoryValue = remember {
        derivedStateOf { canScrollBack(scrollState, buttonTargetPx, sizeState) }
    }
    Column(modifier = Modifier.fillMaxSize().verticalScroll(scrollState), horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
        Column(modifier = Modifier.fillMaxWidth().onSizeChanged { size ->
            // Remembers the measured size of the chrome column.
            updateSizeState(sizeState, size)
        }.padding(start = PaddingSmall, top = spacing.space16, end = PaddingSmall).testTag("ui-shell:shell:mobile-player:chrome"), verticalArrangement = Arrangement.spacedBy(PaddingMedium), horizontalAlignment = Alignment.CenterHorizontally) {
            // Embed behind artwork: the embed is drawn first and the bordered artwork sits over it
            // at the same size.
            if (state.showEmbedViewport && artworkContent != null && state.isEmbedBehindArtwork) {
                Box(modifier = Modifier.size(artworkSize), contentAlignment = Alignment.TopStart) {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                        artworkContent()
                    }
                    ArtworkImage(state.cover, artworkSize, resolveSourceKind(state), bordered = true)
                }
            } else if (state.showEmbedViewport && artworkContent != null) {
                // Falls back to the neutral default background when the state gives no embed fill.
                val fill = state.embedFill ?: Palettes.NeutralScale.defaultBackground
                Box(
                    modifier = Modifier
                        .size(artworkSize)
                        .clip(RoundedCornerShape(dimens.spacingLg))
                        .background(fill)
                        .testTag("ui-shell:shell:mobile-player:artwork"),
                    contentAlignment = Alignment.Center,
                ) {
                    // Viewport height comes from the embed viewport and the artwork size, while
                    // the width fills the box.
                    Box(modifier = Modifier.fillMaxWidth().then(viewportHeightModifier(state.embedViewport, artworkSize)), contentAlignment = Alignment.TopStart) {
                        artworkContent()
                    }
                    // Embed overlay, then the source badge when the state has one.
                    EmbedContent(state)
                    state.artworkSource?.let { source -> SourceBadge(source) }
                }
            } else {
                // Plain artwork when no embed viewport is shown.
                ArtworkImage(state.cover, artworkSize, resolveSourceKind(state), bordered = true)
            }
            // Controls, progress and actions below the artwork.
            MobilePlayerControlsContent(state, onControlsAction)
            MobilePlayerProgress(state, progress, duration, onSeek)
            MobilePlayerActions(state, onPlayPause, onPrevious, onNext, onQueue, onOverflow)
        }
        // Inspector content follows the chrome inside the same scroll, so it is reached by
        // scrolling past the controls.
        Box(modifier = Modifier.fillMaxWidth().testTag("ui-shell:shell:mobile-player:inspector"), contentAlignment = Alignment.TopStart) {
            inspectorContent()
        }
    }
    // Read after the scrolling column so the overlay below reflects the current scroll position.
    val hasBackHistory = hasBackHistoryValue.value
    
    // Top overlay that appears once the scroll position allows it; reduced motion only fades.
    val customEnter = if (reduceMotion) {
        // Reduced motion keeps only a short 80ms fade with no slide.
        fadeIn(animationSpec = tween(80))
    } else {
        // Full motion fades over 120ms and slides in from above over 200ms using the emphasized
        // easing.
        fadeIn(animationSpec = tween(120)) + slideInVertically(animationSpec = tween(200, 0, MotionTokens.easings.emphasizedEasing)) { negativeHalf(it) }
    }
    val resolvedEnter = customEnter
    val customExit = if (reduceMotion) {
        fadeOut(animationSpec = tween(80))
    } else {
        fadeOut(animationSpec = tween(120)) + slideOutVertically(animationSpec = tween(200, 0, MotionTokens.easings.emphasizedEasing)) { negativeHalfOffset(it) }
    }
    val resolvedExit = customExit
    // Aligned to the top center of the constraints box, so it overlays the scrolling body instead
    // of taking space in it.
    AnimatedVisibility(visible = hasBackHistory, modifier = Modifier.align(Alignment.TopCenter), enter = resolvedEnter, exit = resolvedExit) {
        MobilePlayerBodyContent(state, progress, duration, onPlayPause, scope, scrollState, (this))
    }
}
