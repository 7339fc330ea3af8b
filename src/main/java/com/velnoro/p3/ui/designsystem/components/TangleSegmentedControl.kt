/*
 * Draws a row of choices with one item marked as selected, and reports a tap on any other item
 * through the callback. Each label is measured first to give its segment a width. In the inline
 * look, those widths size the whole row and place one indicator, drawn behind the row, that slides
 * and resizes to sit under the active item. In the sheet look, the row fills the width and only
 * the selected segment gets its own fill. One interaction source per segment feeds hover, press
 * and focus into the colours, the indicator tint and a keyboard-only underline, and reduced motion
 * makes every animation instant.
 */
package com.velnoro.p3.ui.designsystem.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.modifiers.tangleClickable
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.designsystem.tokens.LocalReducedMotion
import com.velnoro.p3.ui.designsystem.tokens.MotionTokens

@Composable
fun <T : Any> TangleSegmentedControl(
    segments: List<T>,
    selected: T,
    onSelect: (T) -> Unit,
    label: (T) -> String,
    modifier: Modifier = Modifier,
    testTag: ((T) -> String)? = null,
    appearance: TangleSegmentedControlAppearance = TangleSegmentedControlAppearance.Sheet,
    enabled: Boolean = true,
) {
    // An empty list draws nothing, and returning here also keeps the indexed lookups below from
    // running on an empty list.
    if (segments.isEmpty()) return
    val inline = appearance == TangleSegmentedControlAppearance.Inline
    val spacing = TangleDesignSystem.spacing
    val radii = TangleDesignSystem.radii
    val instantMotion = LocalReducedMotion.current
    val keyboard = LocalInputModeManager.current.inputMode == InputMode.Keyboard
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    val density = LocalDensity.current
    val textMeasurer = rememberTextMeasurer()
    val textStyle = TangleDesignSystem.typography.labelStyle
    // Each width is the label's measured single-line width plus space24, so a label measuring 40dp
    // gets 40dp plus space24. Only the inline look uses these widths, for the segments, the row
    // and the indicator.
    val segmentWidths = segments.map { segment ->
        with(density) {
            textMeasurer.measure(label(segment), textStyle, maxLines = 1).size.width.toDp() + spacing.space24
        }
    }
    // Each source is remembered keyed on its segment, so an item keeps the same hover, press and
    // focus source across recompositions while the list stays the same.
    val interactionSources = segments.map { remember(it) { MutableInteractionSource() } }
    // If selected is not in the list, indexOf gives -1 and the indicator falls back to the first
    // segment, even though no segment reports itself as selected.
    val activeIndex = segments.indexOf(selected).coerceAtLeast(0)
    val activeInteraction = interactionSources[activeIndex]
    // Only the active segment's hover and press state changes the indicator tint.
    val isActiveHovered by activeInteraction.collectIsHoveredAsState()
    val isActivePressed by activeInteraction.collectIsPressedAsState()
    // A duration of 0 under reduced motion makes the indicator jump straight to its target.
    val indicatorAnimationSpec = tween<Dp>(
        durationMillis = if (instantMotion) 0 else 200,
        easing = MotionTokens.Easings.emphasizedEasing,
    )
    // The start is the sum of the widths before the active segment plus one space2 gap after each,
    // which matches the Row's spacedBy. With widths 64, 80 and 72dp and active index 2, the start
    // is 144dp plus two space2 gaps.
    val indicatorStart by animateDpAsState(
        targetValue = segmentWidths.take(activeIndex).fold(0.dp) { acc, width -> acc + width + spacing.space2 },
        animationSpec = indicatorAnimationSpec,
        label = "segment-indicator-start",
    )
    val indicatorWidth by animateDpAsState(
        targetValue = segmentWidths[activeIndex],
        animationSpec = indicatorAnimationSpec,
        label = "segment-indicator-width",
    )
    // Hovering or pressing the active segment switches the indicator from tone9 to tone10.
    val indicatorColor = if (isActiveHovered || isActivePressed) {
        DesignColors.ContrastTheme.ContrastPrimary.tone10
    } else {
        DesignColors.ContrastTheme.ContrastPrimary.tone9
    }

    Row(
        modifier = modifier
            .alpha(if (enabled) 1f else 0.45f)
            .then(
                if (inline) {
                    // The inline width is the sum of the segment widths plus space2 for each of
                    // the size minus 1 gaps, so three segments have two gaps. This is the same
                    // arithmetic as the indicator start, so the indicator lines up with the
                    // segments.
                    Modifier.width(segmentWidths.fold(0.dp) { acc, width -> acc + width } + spacing.space2 * (segments.size - 1))
                } else {
                    Modifier.fillMaxWidth()
                },
            )
            .height(if (inline) 36.dp else 48.dp)
            .clip(RoundedCornerShape(radii.spacingLg))
            .background(DesignColors.ContrastTheme.ContrastPrimary.tone7)
            .padding(if (inline) spacing.space0 else spacing.space4)
            .drawBehind {
                // The inline appearance draws a sliding indicator behind the active segment.
                if (inline) {
                    val indicatorWidthPx = indicatorWidth.toPx()
                    // In RTL the Row places the first segment at the right edge, so the start is
                    // mirrored as width minus start minus indicator width. For example, a 200px
                    // row with start 0 and width 60px puts the indicator at x = 140.
                    val indicatorStartPx = if (rtl) {
                        size.width - indicatorStart.toPx() - indicatorWidthPx
                    } else {
                        indicatorStart.toPx()
                    }
                    // The indicator fills the full height of the drawing area and sits behind the
                    // segment content.
                    drawRoundRect(
                        color = indicatorColor,
                        topLeft = Offset(indicatorStartPx, 0f),
                        size = Size(indicatorWidthPx, size.height),
                        cornerRadius = CornerRadius(radii.spacingLg.toPx()),
                    )
                }
            }
            .selectableGroup(),
        horizontalArrangement = Arrangement.spacedBy(spacing.space2),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        segments.forEachIndexed { index, segment ->
            val isSelected = segment == selected
            val interactionSource = interactionSources[index]
            val isFocused by interactionSource.collectIsFocusedAsState()
            val isHovered by interactionSource.collectIsHoveredAsState()
            val isPressed by interactionSource.collectIsPressedAsState()
            // Inline segments stay transparent because the indicator gives the highlight. In the
            // sheet look only the selected segment is filled, using tone9 while it is hovered or
            // pressed and tone8 otherwise.
            val backgroundColor by animateColorAsState(
                targetValue = when {
                    inline -> Color.Transparent
                    isSelected && (isHovered || isPressed) -> DesignColors.ContrastTheme.ContrastSecondary.tone9
                    isSelected -> DesignColors.ContrastTheme.ContrastSecondary.tone8
                    else -> Color.Transparent
                },
                animationSpec = tween(durationMillis = if (instantMotion) 0 else 80),
                label = "sheet-segment-fill",
            )
            // The order of checks matters: selection wins first, then hover or press, then the
            // default for the appearance.
            val textColor by animateColorAsState(
                targetValue = when {
                    isSelected && inline -> DesignColors.DarkTheme.DarkSecondary.tone1
                    isSelected -> DesignColors.DarkTheme.DarkPrimary.tone1
                    isHovered || isPressed -> DesignColors.DarkTheme.DarkPrimary.tone5
                    inline -> DesignColors.DarkTheme.DarkPrimary.tone6
                    else -> DesignColors.DarkTheme.DarkPrimary.tone4
                },
                animationSpec = tween(
                    durationMillis = if (instantMotion) 0 else 200,
                    easing = MotionTokens.Easings.emphasizedEasing,
                ),
                label = "segment-label-color",
            )
            // Inline segments use their measured width so they sit exactly over the indicator,
            // while sheet segments share the row equally through weight.
            val baseSegmentModifier = (if (inline) Modifier.width(segmentWidths[index]) else Modifier.weight(1f))
                .fillMaxHeight()
                .clip(RoundedCornerShape(if (inline) radii.spacingLg else radii.spacingMd))
                .background(backgroundColor)
                .hoverable(interactionSource = interactionSource, enabled = enabled)
                .pointerHoverIcon(if (enabled) PointerIcon.Hand else PointerIcon.Default)
            // Tapping the segment that is already selected does nothing, and a disabled control
            // passes enabled = false to the click handler.
            Box(
                modifier = baseSegmentModifier
                    .tangleClickable(
                        enabled = enabled,
                        interactionSource = interactionSource,
                        onClick = {
                            if (!isSelected) {
                                onSelect(segment)
                            }
                        },
                    )
                    .semantics(mergeDescendants = false) {
                        // The radio-button role together with selected lets screen readers
                        // announce this as a one-of-many choice and say which one is chosen.
                        role = Role.RadioButton
                        this.selected = isSelected
                    }
                    .then(testTag?.let { tag -> Modifier.testTag(tag(segment)) } ?: Modifier),
                contentAlignment = Alignment.Center,
            ) {
                TangleText(
                    text = label(segment),
                    modifier = Modifier.padding(horizontal = if (inline) spacing.space12 else spacing.space4),
                    style = (if (inline || isSelected) {
                        textStyle
                    } else {
                        TangleDesignSystem.typography.inactiveLabelStyle
                    }).copy(
                        textDecoration = if (isFocused && keyboard) {
                            TextDecoration.Underline
                        } else {
                            null
                        },
                    ),
                    color = textColor,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
