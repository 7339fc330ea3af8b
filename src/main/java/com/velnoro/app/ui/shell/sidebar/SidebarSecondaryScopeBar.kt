/*
 * Lays out caller-supplied items in one horizontally scrollable row, padded and clipped, with a
 * thin accent-coloured divider along the bottom edge. After layout, the visible viewport width and
 * the full row width are stored in state. These two widths and the scroll position give the
 * maximum scroll and whether content is hidden on either side. Those flags drive two overflow
 * indicators that cover the whole bar and share the row's scroll state.
 */
package com.velnoro.app.ui.shell.sidebar

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.onGloballyPositioned
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleHorizontalOverflowDirection
import com.velnoro.p3.ui.designsystem.components.TangleHorizontalOverflowIndicator
import com.velnoro.p3.ui.designsystem.tokens.DesignColors

@Composable
fun SidebarSecondaryScopeBar(
    mode: SidebarSecondaryScopeMode,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    val dividerColor =
        DesignColors.AccentTheme.AccentPrimary.tone3
    val strokeThickness = TangleDesignSystem.strokes.thin
    val spacing = TangleDesignSystem.spacing

    val scrollState = rememberScrollState()
    // Both widths start at 0 until the first layout pass reports them, so no indicator shows on
    // the first frame.
    var viewportWidth by remember { mutableStateOf(0) }
    var contentWidth by remember { mutableStateOf(0) }

    // Content narrower than the viewport clamps to 0; a 500px row in a 320px viewport gives 180.
    val maxValue = (contentWidth - viewportWidth).coerceAtLeast(0)
    // Checking for a measured viewport keeps indicators hidden before the first layout.
    val canOverflow = viewportWidth > 0 && contentWidth > viewportWidth
    val showLeftOverflow = canOverflow && scrollState.value > 0
    // With a maximum of 180, the right indicator shows from scroll 0 to 179 and hides at 180,
    // while the left one shows from 1 upward.
    val showRightOverflow = canOverflow && scrollState.value < maxValue

    // Keep the scroll position within range when the content shrinks.
    LaunchedEffect(maxValue) {
        // Keyed on maxValue, so this runs only when the range changes; scrollTo suspends, which is
        // why it runs inside an effect.
        if (scrollState.value > maxValue) {
            scrollState.scrollTo(maxValue)
        }
    }

    Box(
        modifier =
            modifier
                .fillMaxWidth()
                .clipToBounds()
                .drawWithContent {
                    drawContent()

                    // The line is drawn after the content so it sits on top, and it is centred
                    // half a stroke above the bottom so the clip does not cut it.
                    val thickness = strokeThickness.toPx()

                    drawLine(
                        color = dividerColor,
                        start = Offset(0f, size.height - thickness / 2f),
                        end = Offset(size.width, size.height - thickness / 2f),
                        strokeWidth = thickness,
                    )
                },
    ) {
        // This padded box is the viewport, and viewportWidth records its width after the
        // horizontal padding.
        Box(
            modifier =
                Modifier
                    .padding(
                        horizontal = spacing.space12,
                        vertical = spacing.space8,
                    )
                    .fillMaxWidth()
                    .clipToBounds()
                    .onGloballyPositioned { coordinates ->
                        viewportWidth = coordinates.size.width
                    },
        ) {
            Box(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .horizontalScroll(scrollState),
            ) {
                // The Row keeps its natural width inside the scroll container, so contentWidth
                // counts every item even past the viewport.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(spacing.space4),
                    verticalAlignment = Alignment.CenterVertically,
                    modifier =
                        Modifier
                            .onGloballyPositioned { coordinates ->
                                contentWidth = coordinates.size.width
                            },
                ) {
                    content()
                }
            }
        }

        // Both indicators fill the outer box, inset by one stroke thickness on every side.
        TangleHorizontalOverflowIndicator(
            direction = TangleHorizontalOverflowDirection.Left,
            visible = showLeftOverflow,
            maxScroll = maxValue,
            scrollState = scrollState,
            modifier = Modifier.matchParentSize().padding(all = strokeThickness),
        )

        TangleHorizontalOverflowIndicator(
            direction = TangleHorizontalOverflowDirection.Right,
            visible = showRightOverflow,
            maxScroll = maxValue,
            scrollState = scrollState,
            modifier = Modifier.matchParentSize().padding(all = strokeThickness),
        )
    }
}
