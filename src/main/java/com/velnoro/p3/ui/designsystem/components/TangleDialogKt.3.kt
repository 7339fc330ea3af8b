package com.velnoro.p3.ui.designsystem.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.tokens.DividerColors
import com.velnoro.p3.ui.designsystem.tokens.LayoutSizes
import com.velnoro.p3.ui.designsystem.tokens.theme.scheme.defaultScheme
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Scrollable dialog content with optional top and bottom dividers. Its height is either fixed
 * by [height] or limited by [maxHeight]; size changes and reaching the end of the content are
 * reported through the callbacks.
 */
@Composable
fun TangleDialogScrollableViewport(
    maxHeight: Dp,
    modifier: Modifier = Modifier,
    height: Dp? = null,
    showScrollHints: Boolean = true,
    showTopDivider: Boolean = true,
    showBottomDivider: Boolean = true,
    onWidthChanged: (Dp) -> Unit = {},
    onScrolledToEnd: (() -> Unit)? = null,
    scrollState: ScrollState = rememberScrollState(),
    content: @Composable ColumnScope.() -> Unit,
) {
    val density = LocalDensity.current
    val onScrolledToEndState = rememberUpdatedState(onScrolledToEnd)
    val sizingModifier =
        if (height == null) {
            // Without a fixed height the viewport shrinks to its content, up to maxHeight.
            Modifier.heightIn(max = maxHeight)
        } else {
            Modifier.height(height)
        }
    // Keyed on whether a callback exists, not on the callback itself, so passing a new lambda each
    // recomposition does not restart the collector; rememberUpdatedState supplies the latest one.
    LaunchedEffect(scrollState, onScrolledToEnd != null) {
        // Counts as scrolled to the end once within 8 px of the maximum offset.
        snapshotFlow {
            // Content that does not scroll (maxValue 0) never counts as at the end, so the
            // callback does not fire for short content. With maxValue 500, the end is reached from
            // value 492 on.
            scrollState.maxValue > 0 &&
                scrollState.value >= (scrollState.maxValue - 8).coerceAtLeast(0)
        }
            .distinctUntilChanged()
            .collect { atEnd -> if (atEnd) onScrolledToEndState.value?.invoke() }
    }
    val viewportModifier =
        modifier
            .fillMaxWidth()
            .then(sizingModifier)
            .dragModifier(
                scrollState,
                showScrollHints && scrollState.maxValue > 0,
                LayoutSizes.size12Alt,
                LayoutSizes.size6Alt,
                defaultScheme().indicator,
            )
    // The reported width is the measured width of the whole viewport, converted from pixels with
    // the current density.
    Box(
        modifier = viewportModifier.onSizeChanged { onWidthChanged(with(density) { it.width.toDp() }) },
        contentAlignment = Alignment.TopStart,
    ) {
        // The scrolling Column is drawn first so the dividers that follow in the Box are drawn
        // over the content at its top and bottom edges.
        Column(
            modifier = Modifier.fillMaxWidth().verticalScroll(scrollState),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            content = content,
        )
        if (showTopDivider) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(TangleDesignSystem.strokes.divider)
                    .background(DividerColors.line)
                    .align(Alignment.TopCenter),
            )
        }
        if (showBottomDivider) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(TangleDesignSystem.strokes.divider)
                    .background(DividerColors.line)
                    .align(Alignment.BottomCenter),
            )
        }
    }
}
