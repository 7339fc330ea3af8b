/*
 * Draws a one-line, link-style button with a folder icon that shows a path cut to fit the
 * available width. The full path stays reachable through a hover tooltip and the accessibility
 * description. The width comes from BoxWithConstraints, is converted to pixels with the current
 * density, and is then passed to the measurer-based truncation.
 */
package com.velnoro.player.ui.components

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleButton
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleButtonSize
import com.velnoro.p3.ui.designsystem.components.TangleButtonTone
import com.velnoro.p3.ui.designsystem.components.TangleTooltip
import com.velnoro.p3.ui.designsystem.components.TangleTooltipArea
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.p3.ui.support.truncateWithMeasurer

// Width kept free beside the path text when truncating it
private val reservedWidth = 26.dp

@Composable
fun PathLinkButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val tokens = TangleDesignSystem.typography
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    val style = tokens.uiSmSemiBold

    val effectiveModifier = modifier.fillMaxWidth()

    TangleTooltipArea(
        tooltip = { TangleTooltip(text, maxWidth = 640.dp, maxLines = Int.MAX_VALUE, softWrap = true) },
        modifier = effectiveModifier
    ) {
        BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
            // Subtracts 26dp from the width before converting it to pixels, and toInt drops the
            // fraction. For example, 300dp at density 2 gives 274dp, which is 548px. Widths below
            // 26dp yield a negative value.
            val availablePx = with(density) { (maxWidth - reservedWidth).toPx().toInt() }

            // Measurement reruns only when the text or the pixel width changes. The measurer and
            // style are not keys.
            val displayText = remember(text, availablePx) {
                truncateWithMeasurer(text, availablePx, measurer, style)
            }

            TangleButton(
                text = displayText,
                onClick = onClick,
                modifier = Modifier
                    .fillMaxWidth()
                    .semantics { this.contentDescription = text },
                size = TangleButtonSize.Small,
                appearance = TangleButtonAppearance.Link,
                tone = TangleButtonTone.Neutral,
                icon = AppIcons.folder(),
                trailingIcon = null,
                maxLines = 1,
                singleLine = true,
                overflow = TextOverflow.Clip,
                alignment = Alignment.CenterStart
            )
        }
    }
}
