/*
 * Draws the inspector as a side panel whose width animates between a thin collapsed rail, a wider
 * hover preview and a pinned width that fills the incoming constraints. The panel content is
 * always measured at the full panel width and clipped, so narrowing the panel hides content
 * instead of reflowing it. When the panel is not pinned, the content fades out, ignores pointer
 * input and is hidden from accessibility, and an overlay covering the whole panel calls onCollapse
 * on click. Compact chrome drops the separator, the clipping and the top utility, and pushes the
 * content below the sheet peek spacing.
 */
package com.velnoro.ui.shell.inspector

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.invisibleToUser
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import com.velnoro.p3.ui.designsystem.DesignSystem
import com.velnoro.p3.ui.designsystem.components.verticalScrollbar
import com.velnoro.p3.ui.designsystem.modifiers.clickableNoIndication
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.designsystem.tokens.MotionTokens
import com.velnoro.p3.ui.designsystem.tokens.SizeTokens
import com.velnoro.mobile.ui.shell.host.ShellChrome
import com.velnoro.mobile.ui.shell.host.ShellChromeLocals
import com.velnoro.mobile.ui.shell.host.sheetPeekEndSpacing

/**
 * Rail width when unpinned and not hovered; hoverWidth is the preview width, and expandedWidth is
 * the content width used only when isExpanded is false.
 */
private val collapsedWidth = 36.dp
private val hoverWidth = 64.dp
private val expandedWidth = 360.dp

@Composable
fun InspectorPanel(
    isPinned: Boolean,
    onCollapse: () -> Unit,
    onHoverChanged: (Boolean) -> Unit = {},
    isExpanded: Boolean = true,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    val spacing = DesignSystem.spacing
    val isCompact = ShellChromeLocals.current == ShellChrome.Compact
    val scrollState = rememberScrollState()
    val leadingSeparatorWidth = DesignSystem.strokes.divider
    val interactionSource = remember { MutableInteractionSource() }
    val isHovered by interactionSource.collectIsHoveredAsState()
    // A pinned panel never previews, so hovering only changes the layout while it is unpinned.
    val isHoverPreview = !isPinned && isHovered
    // Vertical room taken by the top utility row: outer padding, inner padding, a 20 icon, then
    // the same paddings again. The Column adds this as a spacer so the first content row starts
    // below the overlaid utility.
    val topUtilityReservedHeight =
        spacing.space8 + spacing.space6 + SizeTokens.IconSizes.size20 + spacing.space6 + spacing.space8

    // Runs once at first composition with false, then again on each hover change.
    LaunchedEffect(isHovered) {
        onHoverChanged(isHovered)
    }

    // Also runs at first composition. Unpinning resets the scroll so the next preview or pin
    // starts at the top; the value check skips a no-op animation.
    LaunchedEffect(isPinned) {
        if (!isPinned && scrollState.value > 0) {
            scrollState.animateScrollTo(0)
        }
    }

    BoxWithConstraints(
        modifier = modifier,
        propagateMinConstraints = false,
        contentAlignment = Alignment.TopEnd,
    ) {
        // Example: with isExpanded true, maxWidth 420dp and the panel pinned, the target is 420dp.
        // Hovered but unpinned gives 64dp, and otherwise 36dp. With isExpanded false, the box
        // follows maxWidth while the content is measured at 360dp.
        val expandedPanelWidth = if (isExpanded) maxWidth else expandedWidth
        val targetWidth = when {
            !isExpanded -> maxWidth
            isPinned -> expandedPanelWidth
            isHoverPreview -> hoverWidth
            else -> collapsedWidth
        }
        val targetExpandedContentAlpha = when {
            isPinned -> 1f
            isHoverPreview -> 0.4f
            else -> 0f
        }
        // The width animates only when isExpanded is true; otherwise it snaps. Re-entering this
        // branch creates a fresh animation state, which starts at its target rather than at the
        // previous width.
        val animatedWidth = if (isExpanded) {
            val animatedWidth by animateDpAsState(
                targetValue = targetWidth,
                animationSpec = tween(200, 0, MotionTokens.Easings.emphasized),
                label = "inspector-width",
            )
            animatedWidth
        } else {
            targetWidth
        }
        // The fade (80 ms) is shorter than the width change (200 ms), so content dims or appears
        // before the resize finishes.
        val expandedContentAlpha by animateFloatAsState(
            targetValue = targetExpandedContentAlpha,
            animationSpec = tween(80, 0, MotionTokens.Easings.linearOutSlowIn),
            label = "inspector-collapsed-content-alpha",
        )

        Box(
            modifier = Modifier
                .width(animatedWidth)
                .fillMaxHeight()
                .background(DesignColors.Contrast.Primary.tone3)
                .then(
                    if (isCompact) {
                        Modifier
                    } else {
                        // Draws a full-height line at the box's left edge, using the divider
                        // stroke width.
                        Modifier.drawBehind {
                            drawLine(
                                color = DesignColors.AccentTheme.AccentPrimary.tone3,
                                start = Offset.Zero,
                                end = Offset(0f, size.height),
                                strokeWidth = leadingSeparatorWidth.toPx(),
                            )
                        }
                    },
                )
                .then(if (isCompact) Modifier else Modifier.clipToBounds())
                .hoverable(interactionSource)
                .testTag("ui-shell:inspector"),
            contentAlignment = Alignment.TopStart,
        ) {
            if (!isCompact) {
                // Drawn above the scrolling content via zIndex. It turns tonal once pinned content
                // has scrolled, and shows its hover look during a preview.
                InspectorTopUtility(
                    expanded = isPinned,
                    tonal = isPinned && scrollState.value > 0,
                    onToggle = onCollapse,
                    forceHover = isHoverPreview,

                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .zIndex(1f),
                )
            }

            // fixedWidth keeps the content at the full panel width while the surrounding box is
            // narrower, and clipToBounds cuts off the overflow. In compact chrome, the content
            // simply fills the width instead.
            val panelContentModifier = Modifier
                .align(Alignment.TopStart)
                .then(
                    if (isCompact) {
                        Modifier.fillMaxWidth()
                    } else {
                        Modifier.fixedWidth(expandedPanelWidth)
                    },
                )
                .fillMaxHeight()
                .then(
                    if (isCompact) {
                        Modifier.padding(top = sheetPeekEndSpacing)
                    } else {
                        Modifier
                    },
                )

            // The scrollbar appears only when the panel is pinned, hovered and has something to
            // scroll. When unpinned, pointer input is swallowed and semantics are hidden, so the
            // faded content cannot be used or read.
            Box(
                modifier = panelContentModifier
                    .verticalScrollbar(
                        scrollState,
                        isPinned && isHovered && scrollState.maxValue > 0,
                    )
                    .verticalScroll(scrollState)
                    .alpha(expandedContentAlpha)
                    .then(if (isPinned) Modifier else Modifier.consumePointerInput())
                    .semantics {
                        if (!isPinned) {
                            invisibleToUser()
                        }
                    }
                    .testTag("ui-shell:inspector:content"),
                contentAlignment = Alignment.TopStart,
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(
                            top = spacing.space0,
                            bottom = spacing.space24,
                        ),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = if (isCompact) {
                        Alignment.CenterHorizontally
                    } else {
                        Alignment.Start
                    },
                ) {
                    if (!isCompact) {
                        Spacer(modifier = Modifier.height(topUtilityReservedHeight))
                    }

                    content()
                }
            }

            // Declared after the content, so it sits on top and catches every click over the
            // unpinned panel, showing a hand cursor and calling onCollapse.
            if (!isPinned) {
                Box(
                    modifier = Modifier
                        .fillMaxHeight()
                        .fillMaxWidth()
                        .pointerHoverIcon(PointerIcon.Hand)
                        .clickableNoIndication(onClick = onCollapse)
                        .testTag("ui-shell:inspector:collapsed-trigger"),
                )
            }
        }
    }
}

// Measures the content at a fixed width while filling the bounded incoming width.
private fun Modifier.fixedWidth(width: Dp): Modifier = this.layout { measurable, constraints ->
    val widthPx = width.roundToPx()
    // Forces exactly widthPx regardless of the incoming width. Example: if the box is 64dp wide,
    // content measured at 360dp shows only its leftmost 64dp.
    val placeable = measurable.measure(
        constraints.copy(
            minWidth = widthPx,
            maxWidth = widthPx,
        ),
    )
    // Reports the bounded incoming size, so the parent sees this element filling its slot; it
    // falls back to the content's own size only when that dimension is unbounded.
    layout(
        width = if (constraints.hasBoundedWidth) {
            constraints.maxWidth
        } else {
            widthPx
        },
        height = if (constraints.hasBoundedHeight) {
            constraints.maxHeight
        } else {
            placeable.height
        },
    ) {
        // Placing at the origin keeps the content's start edge aligned with the panel's start edge
        // as the width animates.
        placeable.placeRelative(0, 0)
    }
}

// Swallows every pointer event in the initial pass so nothing beneath reacts.
private fun Modifier.consumePointerInput(): Modifier = pointerInput(Unit) {
    // The loop ends only when the pointerInput coroutine is cancelled, which happens when pinning
    // removes this modifier.
    awaitPointerEventScope {
        while (true) {
            // The Initial pass travels from this node down to its descendants, so every change is
            // already consumed before the content's own handlers see it.
            val event = awaitPointerEvent(PointerEventPass.Initial)
            event.changes.forEach { it.consume() }
        }
    }
}
