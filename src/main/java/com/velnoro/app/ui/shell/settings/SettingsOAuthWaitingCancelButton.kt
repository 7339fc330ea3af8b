/*
 * Renders a button that reads as a waiting label and turns into a cancel action only while the
 * pointer hovers it. In compact chrome it returns early with a plain button. Otherwise hover comes
 * from a shared interaction source, a check after the first frame blocks the cancel label if the
 * pointer is already over the button, and a pointer-exit listener clears that block. The layout
 * measures a hidden waiting copy, then forces the visible button to exactly that size.
 */
package com.velnoro.app.ui.shell.settings

import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.Constraints
import com.velnoro.p3.ui.designsystem.components.TangleButton
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleButtonSize
import com.velnoro.p3.ui.designsystem.components.TangleButtonTone
import com.velnoro.mobile.ui.shell.host.LocalShellChrome
import com.velnoro.mobile.ui.shell.host.ShellChrome

/**
 * Shows [waitingLabel] and swaps to [cancelLabel] while hovered; clicking only cancels while the
 * cancel label is shown.
 *
 * The displayed button keeps the size measured for the waiting label (no width jump).
 * In compact chrome a plain cancel button is shown instead.
 */
@Composable
fun SettingsOAuthWaitingCancelButton(
    waitingLabel: String,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
    cancelLabel: String = "Cancel",
    size: TangleButtonSize = TangleButtonSize.Small,
    appearance: TangleButtonAppearance = TangleButtonAppearance.Filled,
    tone: TangleButtonTone = TangleButtonTone.Neutral,
    leadingIcon: ImageVector? = null,
    trailingIcon: ImageVector? = null,
    compactLabel: String? = null,
    onCompactCancel: (() -> Unit)? = null,
) {
    val chrome = LocalShellChrome.current
    if (chrome == ShellChrome.Compact) {
        if (compactLabel != null && onCompactCancel != null) {
            // Remembered on both callbacks so the combined lambda keeps its identity across
            // recompositions; it runs onCancel first, then onCompactCancel.
            val compactOnClick = remember(onCancel, onCompactCancel) {
                {
                    onCancel()
                    onCompactCancel()
                }
            }
            TangleButton(
                label = compactLabel,
                onClick = compactOnClick,
                modifier = modifier,
                size = size,
                appearance = appearance,
                tone = tone,
                leadingIcon = leadingIcon,
                trailingIcon = trailingIcon,
            )
        } else {
            // Without both compact values, this falls back to cancelLabel with no icons, acting as
            // a direct cancel.
            TangleButton(
                label = cancelLabel,
                onClick = onCancel,
                modifier = modifier,
                size = size,
                appearance = appearance,
                tone = tone,
                leadingIcon = null,
                trailingIcon = null,
            )
        }
        // Returning here keeps the hover and measuring logic below out of compact chrome.
        return
    }

    val interactionSource = remember { MutableInteractionSource() }
    val isHovered by interactionSource.collectIsHoveredAsState()
    // Set when the pointer already hovers after the first frame; suppresses the cancel label until the pointer exits.
    var hoverWarmUpConsumed by remember { mutableStateOf(false) }

    // Keyed on Unit, so it runs once per entry into composition: it waits one frame, then reads
    // hover, so a pointer already resting where the button appears keeps the waiting label until
    // it exits.
    LaunchedEffect(Unit) {
        withFrameNanos { }
        if (isHovered) hoverWarmUpConsumed = true
    }

    // Hovered and not consumed shows cancel; hovered after the warm-up was consumed shows waiting;
    // not hovered always shows waiting.
    val showCancelLabel = isHovered && !hoverWarmUpConsumed
    val density = LocalDensity.current

    val pointerExitResetModifier =
        modifier
            .hoverable(interactionSource)
            .pointerInput(Unit) {
                awaitPointerEventScope {
                    while (true) {
                        // The Initial pass sees each event before the inner button can consume it,
                        // so exits are always caught; the loop ends only when the pointerInput
                        // coroutine is cancelled.
                        val event = awaitPointerEvent(PointerEventPass.Initial)
                        if (event.type == PointerEventType.Exit) {
                            hoverWarmUpConsumed = false
                        }
                    }
                }
            }

    SubcomposeLayout(modifier = pointerExitResetModifier) { constraints ->
        val measureConstraints =
            Constraints(maxWidth = constraints.maxWidth, maxHeight = constraints.maxHeight)
        // The hidden copy has a no-op click and cleared semantics and is measured but never
        // placed, so it is neither drawn nor announced.
        val spacerMeasurable = subcompose(WaitingCancelSlot.Measure) {
            TangleButton(
                label = waitingLabel,
                onClick = {},
                size = size,
                appearance = appearance,
                tone = tone,
                leadingIcon = leadingIcon,
                trailingIcon = trailingIcon,
                modifier = Modifier.clearAndSetSemantics { },
            )
        }.first()
        val spacerPlaceable = spacerMeasurable.measure(measureConstraints)
        val fixedWidth = spacerPlaceable.width
        val fixedHeight = spacerPlaceable.height

        val fixedConstraints =
            Constraints.fixed(fixedWidth, fixedHeight)
        // For example, a 120 by 32 pixel copy gives a 120 by 32 pixel displayed button whichever
        // label is shown, so a longer cancel label cannot widen it.
        val fixedWidthDp = with(density) { fixedWidth.toDp() }
        val fixedHeightDp = with(density) { fixedHeight.toDp() }

        val displayMeasurable = subcompose(WaitingCancelSlot.Display) {
            // Clicking while the waiting label shows does nothing; the icons are dropped with the
            // cancel label.
            TangleButton(
                label = if (showCancelLabel) cancelLabel else waitingLabel,
                onClick = {
                    if (showCancelLabel) onCancel()
                },
                modifier = Modifier.width(fixedWidthDp).height(fixedHeightDp),
                size = size,
                appearance = appearance,
                tone = tone,
                leadingIcon = if (showCancelLabel) null else leadingIcon,
                trailingIcon = if (showCancelLabel) null else trailingIcon,
                alignment = Alignment.Center,
            )
        }.first()
        val displayPlaceable = displayMeasurable.measure(fixedConstraints)

        // Only the display button is placed, at the hidden copy's size, so surrounding layout sees
        // one footprint in both states.
        layout(fixedWidth, fixedHeight) {
            displayPlaceable.place(0, 0)
        }
    }
}

/** The two subcompositions: the hidden copy that sizes the button and the button shown. */
private enum class WaitingCancelSlot { Measure, Display }
