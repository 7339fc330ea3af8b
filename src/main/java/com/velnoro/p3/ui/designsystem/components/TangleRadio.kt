/*
 * Draws a radio button as an outer box that handles hover, click and semantics, with a centered
 * round fill inside it and, when selected, a smaller round dot. All three sizes come from the
 * TangleInputSize. The fill color comes from the enabled, selected and hover state.
 */
package com.velnoro.p3.ui.designsystem.components

import androidx.compose.foundation.background
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.modifiers.tangleIconClickable
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.designsystem.tokens.SizeTokens.ComponentSizes

/**
 * The caller owns the selection: a click only invokes onClick, and the dot appears only once
 * selected becomes true. A null onClick leaves the radio display-only.
 */
@Composable
fun TangleRadio(
    selected: Boolean,
    onClick: (() -> Unit)?,
    modifier: Modifier = Modifier,
    size: TangleInputSize = TangleInputSize.Medium,
    enabled: Boolean = true,
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
    testTag: String? = null
) {
    // The hoverable modifier below feeds this source only while isClickable is true, so an enabled
    // radio with no handler shows no hover color.
    val isHovered by interactionSource.collectIsHoveredAsState()
    // Kotlin does not smart-cast onClick through this Boolean, so the click lambda still uses a
    // safe call.
    val isClickable = enabled && onClick != null

    // The outer box is the layout size, and the inner circle is centered in it. For example, Small
    // picks size20 outer, size18 inner and size10 dot.
    val outerSize = when (size) {
        TangleInputSize.Medium -> ComponentSizes.size24
        TangleInputSize.Small -> ComponentSizes.size20
    }

    val innerSize = when (size) {
        TangleInputSize.Medium -> ComponentSizes.size22
        TangleInputSize.Small -> ComponentSizes.size18
    }

    val innerDotSize = when (size) {
        TangleInputSize.Medium -> ComponentSizes.size12Second
        TangleInputSize.Small -> ComponentSizes.size10
    }

    // The first matching branch wins, so the disabled state overrides hover. Disabled and selected
    // gives ContrastSecondary.tone5 whether hovered or not. Enabled, selected and hovered gives
    // tone9.
    val backgroundColor = when {
        !enabled && selected -> DesignColors.ContrastTheme.ContrastSecondary.tone5
        !enabled -> DesignColors.ContrastTheme.ContrastPrimary.tone5
        selected && isHovered -> DesignColors.ContrastTheme.ContrastSecondary.tone9
        selected -> DesignColors.ContrastTheme.ContrastSecondary.tone8
        isHovered -> DesignColors.ContrastTheme.ContrastPrimary.tone8
        else -> DesignColors.ContrastTheme.ContrastPrimary.tone7
    }

    // The dot color depends only on enabled, never on hover.
    val dotColor = if (enabled) {
        DesignColors.LightTheme.LightPrimary.tone1
    } else {
        DesignColors.LightTheme.LightPrimary.tone6
    }

    // The RadioButton role is applied in every state, so even a disabled or handler-less radio
    // reports that role.
    Box(
        modifier = modifier
            .then(if (testTag != null) Modifier.testTag(testTag) else Modifier)
            .size(outerSize)
            .hoverable(interactionSource = interactionSource, enabled = isClickable)
            .then(
                if (isClickable) {
                    // The role is null here because the RadioButton role comes from the semantics
                    // step after this block.
                    Modifier
                        .pointerHoverIcon(PointerIcon.Hand)
                        .tangleIconClickable(
                            role = null,
                            onClick = { onClick?.invoke() }
                        )
                } else {
                    // Without a handler or when disabled, there is no hand cursor and no click
                    // handling.
                    Modifier
                }
            )
            .semantics { role = Role.RadioButton },
        contentAlignment = Alignment.Center
    ) {
        // Clipping to the full radius before background keeps the fill round.
        Box(
            modifier = Modifier
                .size(innerSize)
                .clip(RoundedCornerShape(TangleDesignSystem.radii.full))
                .background(backgroundColor),
            contentAlignment = Alignment.Center
        ) {
            // The dot is composed only while selected.
            if (selected) {
                Box(
                    modifier = Modifier
                        .size(innerDotSize)
                        .clip(RoundedCornerShape(TangleDesignSystem.radii.full))
                        .background(dotColor)
                )
            }
        }
    }
}
