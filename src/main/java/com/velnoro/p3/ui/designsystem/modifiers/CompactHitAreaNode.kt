/*
 * Measures the child unchanged, then reports a layout at least 48dp in each direction while the
 * shell chrome local is Compact, centring the child in any extra space.
 */
package com.velnoro.p3.ui.designsystem.modifiers

import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.node.CompositionLocalConsumerModifierNode
import androidx.compose.ui.node.LayoutModifierNode
import androidx.compose.ui.node.currentValueOf
import androidx.compose.ui.unit.Constraints
import com.velnoro.mobile.ui.shell.host.ShellChrome
import com.velnoro.mobile.ui.shell.host.ShellChromeLocals

internal class CompactHitAreaNode : Modifier.Node(), CompositionLocalConsumerModifierNode, LayoutModifierNode {
    override fun MeasureScope.measure(measurable: Measurable, constraints: Constraints): MeasureResult {
        val placeable = measurable.measure(constraints)
        val minimumSize = if (currentValueOf(ShellChromeLocals.chromeLocal) == ShellChrome.Compact) {
            MinCompactHitTargetSize.roundToPx()
        } else {
            0
        }
        // Example at density 2 while Compact: a 24px wide child gives max(24, 96, 0) = 96, then x
        // = (96 - 24) / 2 = 36.
        val width = maxOf(placeable.width, minimumSize, constraints.minWidth)
        val height = maxOf(placeable.height, minimumSize, constraints.minHeight)
        return layout(width, height) {
            // Integer division leaves any odd leftover pixel to the right or below the child.
            placeable.place(
                x = (width - placeable.width) / 2,
                y = (height - placeable.height) / 2,
            )
        }
    }
}
