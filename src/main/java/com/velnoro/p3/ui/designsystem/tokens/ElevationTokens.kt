/*
 * Elevation as a stacked drop shadow: a list of layers that applyShadows folds onto a modifier in
 * list order.
 */
package com.velnoro.p3.ui.designsystem.tokens

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp

object ElevationTokens {
    object DropShadows {
        /**
         * Radii grow 8, 24, 64 dp and downward offsets 4, 12, 16 dp; no layer shifts horizontally.
         */
        val shadows = listOf(
            Shadow(
                radius = 8.dp,
                color = Color(0x660A101C),
                offset = DpOffset(0.dp, 4.dp)
            ),
            Shadow(
                radius = 24.dp,
                color = Color(0x3D0A101C),
                offset = DpOffset(0.dp, 12.dp)
            ),
            Shadow(
                radius = 64.dp,
                color = Color(0x660A101C),
                offset = DpOffset(0.dp, 16.dp)
            )
        )
    }
}
