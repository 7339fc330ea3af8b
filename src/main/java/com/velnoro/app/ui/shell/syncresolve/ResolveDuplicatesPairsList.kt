/*
 * Shows the duplicate pairs in a scrollable, rounded and clipped list whose items come from the
 * caller's LazyListScope content. A gradient fade appears over the top or bottom edge only while
 * more items lie beyond that edge. Both fades read the same LazyListState as the LazyColumn, so
 * they show and hide as the user scrolls. The shell chrome sets the layout: compact chrome leaves
 * the width unbounded and adds more bottom padding, while other chrome keeps the width between the
 * pairs-list minimum and maximum.
 */
package com.velnoro.app.ui.shell.syncresolve

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.zIndex
import com.velnoro.p3.ui.designsystem.AppTheme
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.designsystem.tokens.Dimensions
import com.velnoro.mobile.ui.shell.host.LocalShellChrome
import com.velnoro.mobile.ui.shell.host.ShellChrome

@Composable
fun ResolveDuplicatesPairsList(
    modifier: Modifier = Modifier,
    state: LazyListState = rememberLazyListState(),
    content: LazyListScope.() -> Unit,
) {
    val spacing = AppTheme.spacing
    val radii = AppTheme.radii
    val isCompact = LocalShellChrome.current == ShellChrome.Compact
    // derivedStateOf recomposes only when canScrollBackward flips, not on every scroll offset, and
    // the remember key builds a new derivation if the caller passes a different state.
    val showTopFade by remember(state) { derivedStateOf { state.canScrollBackward } }
    val showBottomFade by remember(state) { derivedStateOf { state.canScrollForward } }
    val shape = RoundedCornerShape(radii.large)

    Box(
        modifier = modifier
            .fillMaxHeight()
            .then(
                if (isCompact) {
                    Modifier
                } else {
                    // Because widthIn comes before fillMaxWidth, the list fills the available
                    // width but stays within these bounds.
                    Modifier.widthIn(Dimensions.PairsList.minWidth, Dimensions.PairsList.maxWidth)
                },
            )
            .fillMaxWidth()
            .clip(shape)
            .testTag("resolve-duplicates-pairs-list"),
    ) {
        // The LazyColumn fills the Box, so the fades drawn after it overlay its edges instead of
        // taking layout space.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = state,
            contentPadding = PaddingValues(
                bottom = if (isCompact) spacing.space32 else spacing.space24,
            ),
            verticalArrangement = Arrangement.spacedBy(spacing.space8),
            content = content,
        )
        // This is false at the very top of the list, so the first item is not dimmed when nothing
        // is scrolled above it.
        if (showTopFade) {
            ResolveDuplicatesPairsListFade(
                modifier = Modifier.align(Alignment.TopCenter).fillMaxWidth(),
                tag = "resolve-duplicates-pairs-list-top-fade",
            )
        }
        if (showBottomFade) {
            // The bottom fade reuses the top gradient, flipped upside down.
            ResolveDuplicatesPairsListFade(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .graphicsLayer { rotationZ = 180f },
                tag = "resolve-duplicates-pairs-list-bottom-fade",
            )
        }
    }
}

/**
 * Draws a strip of space24 height that fades from an opaque contrast tone at its top to fully
 * transparent at its bottom. zIndex(1f) keeps the strip above the list inside the shared Box.
 */
@Composable
private fun ResolveDuplicatesPairsListFade(
    modifier: Modifier = Modifier,
    tag: String,
) {
    val background = DesignColors.ContrastTheme.ContrastPrimary.tone1
    Box(
        modifier = modifier
            .height(AppTheme.spacing.space24)
            .background(
                Brush.verticalGradient(listOf(background, background.copy(alpha = 0f))),
            )
            .zIndex(1f)
            .testTag(tag),
    )
}
