/*
 * Shows a tooltip just below a component after a hover delay, with a switch that suppresses it.
 */
package com.velnoro.p3.ui.designsystem.components

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.TooltipPlacement
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun TangleTooltipArea(
    tooltip: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    delayMilliseconds: Int = 300,
    enabled: Boolean = true,
    content: @Composable () -> Unit
) {
    // When disabled, the tooltip slot renders nothing and the delay becomes Int.MAX_VALUE, so
    // hovering never shows it. When shown, the tooltip is aligned bottom-center to the component's
    // bottom-center and sits 4 dp lower.
    TooltipArea(
        tooltip = {
            if (enabled) tooltip()
        },
        modifier = modifier,
        delayMillis = if (enabled) delayMilliseconds else Int.MAX_VALUE,
        tooltipPlacement = TooltipPlacement.ComponentRect(
            anchor = Alignment.BottomCenter,
            alignment = Alignment.BottomCenter,
            offset = DpOffset(0.dp, 4.dp)
        ),
        content = content
    )
}
