/*
 * Draws the clickable header strip that toggles the inspector between expanded and collapsed. The
 * caller owns the expanded state and receives every toggle through onToggle. Both the whole row
 * and its icon button call onToggle. Hover on the row is tracked through one shared interaction
 * source, optionally forced on by the caller, and passed to the button. When expansion changes,
 * the horizontal padding animates, and the tooltip and accessibility text switch between collapse
 * and expand wording.
 */
package com.velnoro.ui.shell.inspector

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.testTag
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleButtonTone
import com.velnoro.p3.ui.designsystem.components.TangleIconButton
import com.velnoro.p3.ui.designsystem.components.TangleIconButtonSize
import com.velnoro.p3.ui.designsystem.components.TangleTooltip
import com.velnoro.p3.ui.designsystem.components.TangleTooltipArea
import com.velnoro.p3.ui.designsystem.modifiers.tangleClickable
import com.velnoro.p3.ui.designsystem.tokens.MotionTokens

@Composable
fun InspectorTopUtility(
    expanded: Boolean,
    tonal: Boolean,
    onToggle: () -> Unit,
    forceHover: Boolean = false,
    modifier: Modifier = Modifier,
) {
    val spacing = TangleDesignSystem.spacing
    val interactionSource = remember { MutableInteractionSource() }
    // Real pointer hover and forceHover are ORed, so a caller can keep the button in its hovered
    // look even when the pointer is not over the row.
    val hovered = interactionSource.collectIsHoveredAsState().value || forceHover
    // The tonal flag only picks the button's appearance; it has no effect on layout or behaviour.
    val toggleButtonAppearance = if (tonal) {
        TangleButtonAppearance.Tonal
    } else {
        TangleButtonAppearance.Ghost
    }
    // The padding animates toward space16 when expanded and space2 when collapsed over 200 ms with
    // no delay. Each change of expanded restarts the animation from the current value.
    val horizontalPadding by animateDpAsState(
        targetValue = if (expanded) spacing.space16 else spacing.space2,
        animationSpec = tween(
            durationMillis = 200,
            delayMillis = 0,
            easing = MotionTokens.Easings.instance.emphasizedEasing,
        ),
        label = "inspector-top-utility-horizontal-padding",
    )

    // Hover, hand cursor and click are applied before padding, so the padded area also reacts to
    // hover and clicks. The test tag sits last in the chain and marks the whole row.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .hoverable(interactionSource)
            .pointerHoverIcon(PointerIcon.Hand)
            .tangleClickable(onClick = onToggle)
            .padding(horizontal = horizontalPadding, vertical = spacing.space8)
            .testTag("ui-shell:inspector:top-utility"),
        horizontalArrangement = Arrangement.spacedBy(spacing.space8),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The tooltip text and the button's content description use the same condition on
        // expanded, so both always show the same wording.
        TangleTooltipArea(
            tooltip = {
                TangleTooltip(
                    if (expanded) "Collapse inspector" else "Expand inspector",
                )
            },
        ) {
            // The row's combined hover state goes to forceShowContent, so hovering anywhere on the
            // row, not only over the icon, counts as hovering the button.
            TangleIconButton(
                onClick = onToggle,
                modifier = Modifier.testTag("ui-shell:inspector:toggle"),
                icon = AppIcons.squareHalf,
                contentDescription = if (expanded) "Collapse inspector" else "Expand inspector",
                size = TangleIconButtonSize.Small,
                appearance = toggleButtonAppearance,
                tone = TangleButtonTone.Neutral,
                forceShowContent = hovered,
            )
        }
    }
}
