/*
 * Renders a selectable row that pairs a radio, checkbox or switch with a label and an optional
 * description, and the whole row handles the click instead of the control. TangleInputOption picks
 * text styles from the size and colors from the enabled state. It places the control before the
 * label for radio and checkbox, or after it for a switch. The inner controls get null callbacks
 * plus the row's interaction source, and handleClick turns a tap on the row into the new value
 * passed to onChange.
 */
package com.velnoro.p3.ui.designsystem.components

import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.modifiers.tangleClickable
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.designsystem.tokens.SizeTokens

@Composable
fun TangleInputOption(
    type: TangleInputOptionType,
    label: String,
    checked: Boolean,
    onChange: ((Boolean) -> Unit)?,
    modifier: Modifier = Modifier,
    description: String? = null,
    labelContent: (@Composable () -> Unit)? = null,
    size: TangleInputSize = TangleInputSize.Medium,
    enabled: Boolean = true,
    indeterminate: Boolean = false,
    fillWidth: Boolean = false,
    testTag: String? = null,
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() }
) {
    // The row takes hover and click input only when it is enabled and has a callback, so passing a
    // null onChange makes an enabled option display-only.
    val isClickable = enabled && onChange != null

    val textStyle =
            when (size) {
                TangleInputSize.Medium -> TangleDesignSystem.typography.uiMdMedium
                TangleInputSize.Small -> TangleDesignSystem.typography.uiSmMedium
            }

    val secondaryTextStyle =
            when (size) {
                TangleInputSize.Medium -> TangleDesignSystem.typography.uiSmRegular
                TangleInputSize.Small -> TangleDesignSystem.typography.uiXsRegular
            }

    val textColor =
            if (enabled) DesignColors.DarkTheme.DarkPrimary.instance.tone1
            else DesignColors.DarkTheme.DarkPrimary.instance.tone6

    val secondaryTextColor =
            if (enabled) DesignColors.DarkTheme.DarkPrimary.instance.tone6
            else DesignColors.DarkTheme.DarkPrimary.instance.tone8

    // Keyed on checked as well as type and onChange, so the lambda is rebuilt whenever the value
    // it would send changes. Without checked in the keys, a checkbox would keep sending the
    // negation of a stale state.
    val onClick = remember(type, onChange, checked) { { handleClick(type, onChange, checked) } }

    // The caller's modifier comes first, followed by the optional test tag. Width is either the
    // full width or the fixed size240 token, followed by hover and click handling.
    Row(
            modifier =
                    modifier
                            .then(testTag?.let { Modifier.testTag(it) } ?: Modifier)
                            .then(
                                    if (fillWidth) Modifier.fillMaxWidth()
                                    else Modifier.width(SizeTokens.ComponentSizes.size240)
                            )
                            .hoverable(interactionSource = interactionSource, enabled = isClickable)
                            .then(
                                    if (isClickable) {
                                        // The hand cursor and the click handler are attached only
                                        // when clickable, so a disabled row shows no pointer
                                        // feedback and ignores taps.
                                        Modifier.pointerHoverIcon(PointerIcon.Hand)
                                                .tangleClickable(
                                                        onClick = onClick
                                                )
                                    } else Modifier
                            ),
            horizontalArrangement =
                    Arrangement.spacedBy(
                            TangleDesignSystem.spacing.space8
                    ),
            verticalAlignment = Alignment.Top
    ) {
        // Radio and checkbox lead the label, while a switch is drawn after it by the matching
        // block below.
        if (type != TangleInputOptionType.Switch) {
            InputOptionControl(
                    type = type,
                    checked = checked,
                    enabled = enabled,
                    indeterminate = indeterminate,
                    size = size,
                    interactionSource = interactionSource
            )
        }

        // weight(1f) gives the label all the width left over after the control and spacing, which
        // keeps a trailing switch pinned to the row's end.
        InputOptionLabel(
                text = label,
                secondaryText = description,
                content = labelContent,
                textStyle = textStyle,
                secondaryTextStyle = secondaryTextStyle,
                textColor = textColor,
                secondaryTextColor = secondaryTextColor,
                modifier = Modifier.weight(1f)
        )

        if (type == TangleInputOptionType.Switch) {
            // The false passed here has no effect, because the Switch branch of InputOptionControl
            // never forwards indeterminate.
            InputOptionControl(
                    type = type,
                    checked = checked,
                    enabled = enabled,
                    indeterminate = false,
                    size = size,
                    interactionSource = interactionSource
            )
        }
    }
}

@Composable
private fun InputOptionLabel(
    text: String,
    secondaryText: String?,
    content: (@Composable () -> Unit)?,
    textStyle: TextStyle,
    secondaryTextStyle: TextStyle,
    textColor: androidx.compose.ui.graphics.Color,
    secondaryTextColor: androidx.compose.ui.graphics.Color,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier,
        verticalArrangement =
                Arrangement.spacedBy(
                        TangleDesignSystem.spacing.space0
                ),
        horizontalAlignment = Alignment.Start
    ) {
        // The main label is capped at two lines and ends with an ellipsis when longer. The
        // description below it follows the same limit.
        TangleText(
            text = text,
            modifier = Modifier.fillMaxWidth(),
            textStyle = textStyle,
            color = textColor,
            maxLines = 2,
            softWrap = true,
            overflow = TextOverflow.Ellipsis
        )

        // Custom labelContent takes precedence over the description. When both are given, the
        // description string is not shown.
        if (content != null) {
            content()
        } else if (secondaryText != null) {
            TangleText(
                text = secondaryText,
                modifier = Modifier.fillMaxWidth(),
                textStyle = secondaryTextStyle,
                color = secondaryTextColor,
                maxLines = 2,
                softWrap = true,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

/**
 * Maps the option type to its control and passes null for every control's callback, so that input
 * goes only through the row's click handler. indeterminate reaches only the checkbox, where it
 * becomes filled, and the shared interaction source is handed to each control.
 */
@Composable
private fun InputOptionControl(
    type: TangleInputOptionType,
    checked: Boolean,
    enabled: Boolean,
    indeterminate: Boolean,
    size: TangleInputSize,
    interactionSource: MutableInteractionSource
) {
    when (type) {
        TangleInputOptionType.Radio -> TangleRadio(
            selected = checked,
            onClick = null,
            size = size,
            enabled = enabled,
            interactionSource = interactionSource
        )
        TangleInputOptionType.Checkbox -> TangleCheckbox(
            checked = checked,
            onCheckedChange = null,
            size = size,
            enabled = enabled,
            filled = indeterminate,
            interactionSource = interactionSource
        )
        TangleInputOptionType.Switch -> TangleSwitch(
            checked = checked,
            onCheckedChange = null,
            size = size,
            enabled = enabled,
            interactionSource = interactionSource
        )
    }
}

/**
 * Radio reports true on every tap, so tapping an already selected radio sends true again rather
 * than clearing it. Checkbox and switch send the inverse, so checked = true gives onChange(false).
 * With a null onChange nothing happens.
 */
private fun handleClick(
    type: TangleInputOptionType,
    onChange: ((Boolean) -> Unit)?,
    checked: Boolean
) {
    when (type) {
        TangleInputOptionType.Radio -> onChange?.invoke(true)
        TangleInputOptionType.Checkbox, TangleInputOptionType.Switch -> onChange?.invoke(!checked)
    }
}
