/*
 * Draws a clickable button whose look comes from two enums: the size picks height, minimum width,
 * text style, icon size and padding, and the style picks colors, border, shadow and content
 * alignment. A remembered interaction source feeds hover state into the content color and into
 * four animated offsets. Hovering an enabled non-Ghost button moves the surface up-left while its
 * outline shadow grows. An outer Box takes the caller's modifier plus hover, click and pointer
 * handling, and an inner Surface holds the visuals and a Row with an optional icon and optional
 * text.
 */
package com.velnoro.player.ui.components

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Icon
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.unit.dp
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.tokens.CornerShapes
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.designsystem.tokens.ShadowStyles
import com.velnoro.p3.ui.designsystem.tokens.ShadowStyles.ShadowStyle
import com.velnoro.p3.ui.designsystem.tokens.SpacingScale
import com.velnoro.p3.ui.support.clickableNoIndication
import com.velnoro.p3.ui.support.outlineModifier

/**
 * Marked deprecated, so callers get a compiler warning. Text and icon are both optional; with
 * neither, the button still takes its height and, for non-Ghost styles, its minimum width.
 */
@Deprecated("Legacy UI — replaced by ui/designsystem. See FEAT-045.")
@Composable
fun TangleButton(
    text: String? = null,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    style: TangleButtonStyle = TangleButtonStyle.Primary,
    size: TangleButtonSize = TangleButtonSize.md,
    icon: ImageVector? = null,
    enabled: Boolean = true,
    fullWidth: Boolean = false,
    contentModifier: Modifier = Modifier,
) {
    // Remembered so the same source survives recomposition. The hoverable modifier on the outer
    // Box writes into it, and collectIsHoveredAsState reads from it.
    val interactionSource = remember { MutableInteractionSource() }
    val isHovered = interactionSource.collectIsHoveredAsState()
    // This is the fixed Surface height; the outer Box only gets it as a minimum. For example, md
    // gives a 32.dp Surface inside a Box at least 32.dp tall.
    val buttonHeight = when (size) {
        TangleButtonSize.sm -> 24.dp
        TangleButtonSize.md -> 32.dp
        TangleButtonSize.lg -> 40.dp
    }
    // Ghost has no minimum width, so it shrinks to its content. The other styles get a default
    // minimum, for example at least 72.dp wide for sm.
    val minButtonWidth = when (style) {
        TangleButtonStyle.Ghost -> 0.dp
        TangleButtonStyle.Primary,
        TangleButtonStyle.Secondary,
        TangleButtonStyle.Destructive -> when (size) {
            TangleButtonSize.sm -> 72.dp
            TangleButtonSize.md -> 96.dp
            TangleButtonSize.lg -> 108.dp
        }
    }
    // md and lg share the same label style; only sm uses the smaller label.
    val textStyle = when (size) {
        TangleButtonSize.sm -> TangleDesignSystem.typography.labelSmall()
        TangleButtonSize.md -> TangleDesignSystem.typography.label()
        TangleButtonSize.lg -> TangleDesignSystem.typography.label()
    }
    val iconSize = when (size) {
        TangleButtonSize.sm -> 16.dp
        TangleButtonSize.md -> 18.dp
        TangleButtonSize.lg -> 20.dp
    }
    // Ghost has zero padding, so its content touches the Surface edges; the other styles pad all
    // sides equally for each size.
    val contentPadding = when (style) {
        TangleButtonStyle.Ghost -> PaddingValues(SpacingScale.space0)
        TangleButtonStyle.Primary,
        TangleButtonStyle.Secondary,
        TangleButtonStyle.Destructive -> when (size) {
            TangleButtonSize.sm -> PaddingValues(horizontal = SpacingScale.space4, vertical = SpacingScale.space4)
            TangleButtonSize.md -> PaddingValues(horizontal = SpacingScale.space8, vertical = SpacingScale.space8)
            TangleButtonSize.lg -> PaddingValues(horizontal = SpacingScale.space12, vertical = SpacingScale.space12)
        }
    }
    // Material color sets that are read later with the enabled flag, so disabled state swaps both
    // background and content colors. Secondary sets no disabled background, so the
    // outlinedButtonColors default applies there.
    val colors = when (style) {
        TangleButtonStyle.Primary -> ButtonDefaults.buttonColors(
            backgroundColor = DesignColors.DarkTheme.DarkPrimary.instance.tone1,
            contentColor = DesignColors.ContrastTheme.ContrastPrimary.instance.tone1,
            disabledBackgroundColor = DesignColors.AccentTheme.AccentPrimary.instance.tone3,
            disabledContentColor = DesignColors.DarkTheme.DarkPrimary.instance.tone4,
        )
        TangleButtonStyle.Secondary -> ButtonDefaults.outlinedButtonColors(
            backgroundColor = DesignColors.ContrastTheme.ContrastPrimary.instance.tone1,
            contentColor = DesignColors.DarkTheme.DarkPrimary.instance.tone1,
            disabledContentColor = DesignColors.DarkTheme.DarkPrimary.instance.tone4,
        )
        TangleButtonStyle.Destructive -> ButtonDefaults.buttonColors(
            backgroundColor = DesignColors.DarkTheme.DarkTertiary.instance.tone3,
            contentColor = DesignColors.ContrastTheme.ContrastPrimary.instance.tone1,
            disabledBackgroundColor = DesignColors.AccentTheme.AccentPrimary.instance.tone3,
            disabledContentColor = DesignColors.DarkTheme.DarkPrimary.instance.tone4,
        )
        TangleButtonStyle.Ghost -> ButtonDefaults.buttonColors(
            backgroundColor = Color.Transparent,
            contentColor = DesignColors.DarkTheme.DarkPrimary.instance.tone4,
            disabledBackgroundColor = Color.Transparent,
            disabledContentColor = DesignColors.AccentTheme.AccentPrimary.instance.tone2,
        )
    }
    // Only Ghost changes color on hover, and only while enabled; every other case uses the enabled
    // or disabled content color from colors. This one value is shared by the Surface, the icon
    // tint and the text.
    val hoverContentColor = if (style == TangleButtonStyle.Ghost && isHovered.value && enabled) {
        DesignColors.DarkTheme.DarkPrimary.instance.tone3
    } else {
        colors.contentColor(enabled).value
    }
    // Only Secondary gets a border, 1.dp wide.
    val border = if (style == TangleButtonStyle.Secondary) {
        BorderStroke(1.dp, DesignColors.DarkTheme.DarkPrimary.instance.tone3)
    } else {
        null
    }
    // All non-Ghost styles share the overlay shadow's offsets and blur and differ only in color.
    // Ghost gets an all-zero transparent shadow, so its hover targets below stay at 0.dp.
    val shadow = when (style) {
        TangleButtonStyle.Primary -> ShadowStyle(
            ShadowStyles.overlayShadow.offsetX,
            ShadowStyles.overlayShadow.offsetY,
            ShadowStyles.overlayShadow.blur,
            DesignColors.AccentTheme.AccentPrimary.instance.tone3,
        )
        TangleButtonStyle.Secondary -> ShadowStyle(
            ShadowStyles.overlayShadow.offsetX,
            ShadowStyles.overlayShadow.offsetY,
            ShadowStyles.overlayShadow.blur,
            DesignColors.DarkTheme.DarkPrimary.instance.tone3,
        )
        TangleButtonStyle.Destructive -> ShadowStyle(
            ShadowStyles.overlayShadow.offsetX,
            ShadowStyles.overlayShadow.offsetY,
            ShadowStyles.overlayShadow.blur,
            DesignColors.DarkTheme.DarkTertiary.instance.tone4,
        )
        TangleButtonStyle.Ghost -> ShadowStyle(0.dp, 0.dp, 0.dp, Color.Transparent)
    }
    val shape = CornerShapes.instance.smallShape
    // Ghost content starts at the leading edge; every other style centers it.
    val contentArrangement = if (style == TangleButtonStyle.Ghost) {
        Arrangement.Start
    } else {
        Arrangement.Center
    }
    // On hover the surface moves up-left while its outline shadow grows by the same amount
    val hoverOffset = if (isHovered.value && enabled) -shadow.offsetX else 0.dp
    val hoverOffsetY = if (isHovered.value && enabled) -shadow.offsetY else 0.dp
    // Each value animates toward its target whenever hover or enabled changes. For example, with a
    // shadow offsetX of 4.dp the surface x goes to -4.dp while the outline x goes to 4.dp, and
    // both return to 0.dp when the pointer leaves.
    val animatedOffsetX = animateDpAsState(
        targetValue = hoverOffset
    )
    val animatedOffsetY = animateDpAsState(
        targetValue = hoverOffsetY
    )
    val animatedShadowX = animateDpAsState(
        targetValue = if (isHovered.value && enabled) shadow.offsetX else 0.dp
    )
    val animatedShadowY = animateDpAsState(
        targetValue = if (isHovered.value && enabled) shadow.offsetY else 0.dp
    )

    // The Box keeps hover tracking and the hand pointer even when disabled; in that case only the
    // click action is skipped.
    val baseModifier = modifier
        .heightIn(min = buttonHeight)
        .hoverable(interactionSource = interactionSource)
        .clickableNoIndication {
            // A disabled button still receives the click but does not call onClick.
            if (enabled) {
                onClick()
            }
        }
        .pointerHoverIcon(PointerIcon.Hand)
    Box(
        modifier = baseModifier,
        contentAlignment = Alignment.Center
    ) {
        // The caller's modifier is applied only to the outer Box, not to the Surface,
        // so padding or size passed in takes effect once.
        val surfaceModifier = Modifier
            .height(buttonHeight)
            .defaultMinSize(minWidth = minButtonWidth)
            .let { base ->
                if (fullWidth) {
                    // fillMaxWidth stretches the Surface to the Box's maximum width constraint.
                    // Without fullWidth, the Surface is as wide as its content or its minimum
                    // width, whichever is larger.
                    base.fillMaxWidth()
                } else {
                    base
                }
            }
        // The offset comes before the outline in the chain, so the outline and the Surface's own
        // background and border move together.
        Surface(
            modifier = surfaceModifier
                .offset(x = animatedOffsetX.value, y = animatedOffsetY.value)
                .then(
                    if (style == TangleButtonStyle.Ghost) {
                        Modifier
                    } else {
                        // The outline takes the animated offsets but keeps the shadow's fixed
                        // blur, color and inset; Ghost skips the outline entirely.
                        Modifier.outlineModifier(
                            ShadowStyle(
                                animatedShadowX.value,
                                animatedShadowY.value,
                                shadow.blur,
                                shadow.color,
                                shadow.inset,
                            ),
                            shape = shape
                        )
                    }
                ),
            shape = shape,
            color = colors.backgroundColor(enabled).value,
            contentColor = hoverContentColor,
            border = border
        ) {
            // The padding sits inside the Surface, so it adds to the content width that the
            // minimum width is compared against.
            Row(
                modifier = Modifier.padding(contentPadding),
                horizontalArrangement = contentArrangement,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The icon is decorative, with no content description. It is the only element that
                // receives contentModifier, which is applied after its fixed size.
                if (icon != null) {
                    Icon(
                        imageVector = icon,
                        contentDescription = null,
                        modifier = Modifier
                            .size(iconSize)
                            .then(contentModifier),
                        tint = hoverContentColor
                    )
                    // The spacer follows any icon, including when text is null.
                    Spacer(modifier = Modifier.width(SpacingScale.space4))
                }
                if (text != null) {
                    Text(
                        text = text,
                        color = hoverContentColor,
                        style = textStyle
                    )
                }
            }
        }
    }
}
