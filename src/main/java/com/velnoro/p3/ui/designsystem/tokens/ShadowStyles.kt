package com.velnoro.p3.ui.designsystem.tokens

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object ShadowStyles {
    /**
     * Offsets and blur are in dp; inset true draws the shadow inside the shape instead of beneath
     * it.
     */
    data class ShadowStyle(
        val offsetX: Dp,
        val offsetY: Dp,
        val blur: Dp,
        val color: Color,
        val inset: Boolean = false
    )

    /** No shadow */
    val noShadow = ShadowStyle(0.dp, 0.dp, 0.dp, Color.Transparent)

    /** Elevated shadow */
    val elevatedShadow = ShadowStyle(0.dp, 2.dp, 6.dp, Color(0x26000000))

    /** Inset shadow */
    val insetShadow = ShadowStyle(0.dp, 0.4f.dp, 1.5f.dp, Color(0x4D000000), inset = true)

    /** Hard shadow (7dp right, 5dp down, no blur) */
    val overlayShadow = ShadowStyle(
        offsetX = 7.dp,
        offsetY = 5.dp,
        blur = 0.dp,
        color = DesignColors.DarkTheme.DarkPrimary.tone1
    )

    /** Hard drop shadow (7dp right, 5dp down, no blur) */
    val popupShadow = ShadowStyle(
        offsetX = 7.dp,
        offsetY = 5.dp,
        blur = 0.dp,
        color = DesignColors.DarkTheme.DarkPrimary.tone6
    )

    /** Hard shadow (3dp offset, no blur) */
    val buttonShadow = ShadowStyle(
        offsetX = 3.dp,
        offsetY = 3.dp,
        blur = 0.dp,
        color = DesignColors.DarkTheme.DarkPrimary.tone1
    )

    /** Accent shadow (no blur) */
    val pressedShadow = ShadowStyle(
        offsetX = 3.5f.dp,
        offsetY = 2.5f.dp,
        blur = 0.dp,
        color = DesignColors.AccentTheme.AccentPrimary.tone3
    )

    /** Accent shadow (2dp offset, no blur) */
    val chipShadow = ShadowStyle(
        offsetX = 2.dp,
        offsetY = 2.dp,
        blur = 0.dp,
        color = DesignColors.AccentTheme.AccentPrimary.tone2
    )
}
