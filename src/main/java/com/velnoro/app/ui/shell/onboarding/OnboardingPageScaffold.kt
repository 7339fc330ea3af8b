/*
 * Lays out an onboarding page inside a vertical scroll by measuring the header and footer against
 * the viewport height, then measuring the content with no height limit. BoxWithConstraints
 * supplies the viewport height, which the nested SubcomposeLayout cannot read from its own
 * constraints under verticalScroll. Header and footer are placed at the current scroll offset on
 * each layout pass, so they stay fixed over the scrolling content.
 */
package com.velnoro.app.ui.shell.onboarding

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.semantics.isTraversalGroup
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.traversalIndex
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.constrainHeight
import androidx.compose.ui.unit.constrainWidth
import com.velnoro.p3.ui.designsystem.components.dragScrollbar
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import kotlin.math.max

/**
 * Per-page layout scaffold for onboarding pages. Header + content scroll
 * together; footer stays pinned to the bottom of the viewport via a custom [SubcomposeLayout].
 *
 * The [content] lambda receives the resolved `remainingHeightDp` (viewport height minus header
 * and footer) so pages that need to fill the remaining vertical space can size themselves
 * explicitly. Pages whose content is fixed-height ignore the parameter.
 *
 * Traversal ordering for accessibility: header = 0.0, content = 1.0, footer = 2.0.
 */
@Suppress("LongParameterList")
@Composable
fun OnboardingPageScaffold(
    state: ScrollState,
    modifier: Modifier = Modifier,
    footerModifier: Modifier = Modifier,
    footerColor: Color = DesignColors.ContrastTheme.ContrastPrimary.tone1,
    header: @Composable () -> Unit = {},
    footer: @Composable () -> Unit,
    content: @Composable BoxScope.(remainingHeightDp: Dp) -> Unit,
) {
    // The header background is always this tone, while the footer's can be overridden through
    // footerColor.
    val headerColor = DesignColors.ContrastTheme.ContrastPrimary.tone1

    @Composable
    fun composeHeader() {
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .semantics {
                        // Traversal groups with indices make screen readers visit the header, then
                        // the content, then the footer, even though content is placed first and
                        // the header last.
                        isTraversalGroup = true
                        traversalIndex = 0f
                    }.background(headerColor),
            contentAlignment = Alignment.TopStart,
        ) {
            header()
        }
    }

    @Composable
    fun composeFooter() {
        // The footer background fades from fully transparent at its top edge to footerColor at its
        // bottom, so content scrolling beneath shows through the upper part of the footer.
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .then(footerModifier)
                    .semantics {
                        isTraversalGroup = true
                        traversalIndex = 2f
                    }.background(
                        Brush.verticalGradient(
                            colors = listOf(footerColor.copy(alpha = 0f), footerColor),
                        ),
                    ),
            contentAlignment = Alignment.TopStart,
        ) {
            footer()
        }
    }

    @Composable
    fun BoxWithConstraintsScope.ScrollableContent() {
        // This is the visible viewport height, taken from BoxWithConstraints because the
        // SubcomposeLayout's own maxHeight is unbounded inside verticalScroll.
        val maxHeight = constraints.maxHeight

        // The scrollbar flag is true only when the scroll state has a positive range.
        SubcomposeLayout(
            modifier =
                Modifier
                    .fillMaxSize()
                    .dragScrollbar(state, state.maxValue > 0)
                    .verticalScroll(state),
        ) { constraints ->
            val childrenConstraints = constraints.copy(minHeight = 0, maxHeight = maxHeight)
            // The footer and header are measured before the content because remainingHeight
            // depends on both. Each slot must emit exactly one layout node, or single() throws.
            val footerPlaceable =
                subcompose(OnboardingPageSlot.Footer) {
                    composeFooter()
                }.single().measure(childrenConstraints)
            val headerPlaceable =
                subcompose(OnboardingPageSlot.Header) {
                    composeHeader()
                }.single().measure(childrenConstraints)

            // For example, a 800 px viewport with a 100 px header and a 150 px footer gives 550.
            // If the header and footer together exceed the viewport, the value clamps to 0.
            val remainingHeight = (maxHeight - headerPlaceable.height - footerPlaceable.height).coerceAtLeast(0)
            // The content gets an unbounded max height so it can be taller than the viewport and
            // set the scroll range.
            val contentPlaceable =
                subcompose(OnboardingPageSlot.Content) {
                    Box(
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .then(modifier)
                                .semantics {
                                    isTraversalGroup = true
                                    traversalIndex = 1f
                                },
                        contentAlignment = Alignment.TopCenter,
                    ) {
                        content(remainingHeight.toDp())
                    }
                }.single().measure(
                    constraints.copy(
                        minHeight = 0,
                        maxHeight = Constraints.Infinity,
                    ),
                )

            val headerHeight = headerPlaceable.height
            val contentHeight = contentPlaceable.height
            val footerHeight = footerPlaceable.height

            // The layout is at least one viewport tall so the bottom-pinned footer stays inside
            // its bounds when content is short. With 100 + 300 + 150 = 550, the height becomes
            // 800.
            val placementHeight = max(maxHeight, headerHeight + contentHeight + footerHeight)
            val h = constraints.constrainHeight(placementHeight)

            // The width is the widest of the three children, clamped to the incoming constraints.
            val childWidth = max(contentPlaceable.width, max(headerPlaceable.width, footerPlaceable.width))

            val width = constraints.constrainWidth(childWidth)
            layout(width, h) {
                // The content starts below the header so its top is not hidden at offset 0. When
                // the total is taller than the viewport, maximum scroll places the footer directly
                // after the content's last row. The zIndex values stack the header over the footer
                // over the content.
                contentPlaceable.placeRelative(
                    x = 0,
                    y = headerHeight,
                )
                // Footer is pinned to the bottom of the visible viewport.
                footerPlaceable.placeRelative(
                    x = 0,
                    y = state.value + maxHeight - footerHeight,
                    zIndex = 1f,
                )
                // Header is pinned to the top of the visible viewport.
                headerPlaceable.placeRelative(
                    x = 0,
                    y = state.value,
                    zIndex = 2f,
                )
            }
        }
    }

    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        ScrollableContent()
    }
}

/** The scaffold's three subcomposed slots. */
private enum class OnboardingPageSlot { Header, Content, Footer }
