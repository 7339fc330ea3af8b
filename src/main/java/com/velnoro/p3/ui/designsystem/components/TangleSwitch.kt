/*
 * Draws a two-state switch as a rounded track holding a rounded thumb that slides between the
 * start and end of the track. The checked flag, the enabled flag and the hover state pick the
 * track and thumb colours. The size picks four dimensions, and these feed an animated thumb
 * offset. A tap is taken only when the switch is enabled and a callback exists; it plays a haptic
 * cue and reports the opposite of the current value. The switch holds no state of its own, so it
 * moves only once the caller passes the new value back.
 */
package com.velnoro.p3.ui.designsystem.components

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.modifiers.tangleIconClickable
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.designsystem.tokens.SizeTokens.ComponentSizes

@Composable
fun TangleSwitch(
    checked: Boolean,
    onCheckedChange: ((Boolean) -> Unit)?,
    modifier: Modifier = Modifier,
    size: TangleInputSize = TangleInputSize.Medium,
    enabled: Boolean = true,
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
    testTag: String? = null,
) {
    val sizes = ComponentSizes
    val spacing = TangleDesignSystem.spacing
    val hovered by interactionSource.collectIsHoveredAsState()
    // With a null callback and enabled left true, the switch shows the enabled colours but gets no
    // hover tracking, click handling or hand cursor.
    val interactive = enabled && onCheckedChange != null
    val feedback = LocalHapticFeedback.current

    // The disabled cases are tested first, so hover never changes a disabled track. Among enabled
    // cases hover moves one tone up, so checked and hovered gives tone9 instead of tone8.
    val trackColor =
        when {
            !enabled && checked -> DesignColors.ContrastTheme.ContrastSecondary.tone5
            !enabled -> DesignColors.ContrastTheme.ContrastPrimary.tone5
            checked && hovered -> DesignColors.ContrastTheme.ContrastSecondary.tone9
            checked -> DesignColors.ContrastTheme.ContrastSecondary.tone8
            hovered -> DesignColors.ContrastTheme.ContrastPrimary.tone8
            else -> DesignColors.ContrastTheme.ContrastPrimary.tone7
        }
    val thumbColor =
        if (enabled) {
            DesignColors.LightTheme.LightPrimary.tone1
        } else {
            DesignColors.LightTheme.LightPrimary.tone6
        }

    val trackWidth: Dp
    val trackHeight: Dp
    val thumbWidth: Dp
    val thumbHeight: Dp
    // Every branch assigns all four dimensions, as the uninitialised vals above must be set on
    // every path, so a new size value needs its own branch.
    when (size) {
        TangleInputSize.Medium -> {
            trackWidth = sizes.size40
            trackHeight = sizes.size24Second
            thumbWidth = sizes.size24Third
            thumbHeight = sizes.size20Second
        }
        TangleInputSize.Small -> {
            trackWidth = sizes.size32Second
            trackHeight = sizes.size20Third
            thumbWidth = sizes.size20Fourth
            thumbHeight = sizes.size16Second
        }
    }
    // The thumb travels across the track, inset by the track padding on both sides.
    val thumbOffset by animateDpAsState(
        targetValue =
            if (checked) {
                // The padded content area is trackWidth minus twice space2, so this puts the
                // thumb's end at the inner edge. With a 40dp track, a 24dp thumb and 2dp padding,
                // it would move 12dp.
                trackWidth - thumbWidth - (spacing.space2 * 2)
            } else {
                spacing.space0
            },
        animationSpec = tween(durationMillis = 200),
        label = "switchThumbOffset",
    )

    // The clip comes before the background, so the colour fills only the pill shape.
    val trackModifier =
        modifier
            .then(if (testTag != null) Modifier.testTag(testTag) else Modifier)
            .size(width = trackWidth, height = trackHeight)
            .clip(RoundedCornerShape(TangleDesignSystem.radii.pill))
            .background(trackColor)
            .hoverable(interactionSource = interactionSource, enabled = interactive)
    val interactionModifier =
        if (interactive) {
            Modifier.pointerHoverIcon(PointerIcon.Hand).tangleIconClickable(
                role = null,
            ) {
                // The haptic type follows the value being left, so a checked switch gives
                // ToggleOff.
                feedback.performHapticFeedback(
                    if (checked) HapticFeedbackType.ToggleOff else HapticFeedbackType.ToggleOn,
                )
                // Reports the inverted value instead of flipping anything locally.
                onCheckedChange?.invoke(!checked)
            }
        } else {
            Modifier
        }

    // The padding is applied last, inside the clipped track, so the thumb sits inset by space2
    // from its CenterStart position.
    Box(
        contentAlignment = Alignment.CenterStart,
        modifier =
            trackModifier
                .then(interactionModifier)
                .semantics {
                    // The Switch role is set here in every state, because the click modifier is
                    // given no role.
                    role = Role.Switch
                }.padding(spacing.space2),
    ) {
        Box(
            modifier =
                Modifier
                    .offset(x = thumbOffset)
                    .size(width = thumbWidth, height = thumbHeight)
                    .clip(RoundedCornerShape(TangleDesignSystem.radii.pill))
                    .background(thumbColor),
        )
    }
}
