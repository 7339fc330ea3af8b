package com.velnoro.p3.ui.components.flowfield.scene

import kotlin.math.max

/**
 * Node radius in screen pixels with the zoom-dependent label floor.
 */
object NodeRadius {
    /**
     * Screen-pixel node radius: 9, or at least 24 times [selectedBoost] when selected; while the labels level
     * is visible, at least half the label font size.
     *
     * @param zoom Current camera scale.
     * @param threshold Labels level zoom threshold.
     * @param selected Whether the node is currently selected.
     * @param selectedBoost Multiplier applied to the node's rendered size when it is the current selection.
     */
    fun nodeRadius(zoom: Float, threshold: Float, selected: Boolean, selectedBoost: Float): Float {
        // A boost below 0.375 leaves the selected radius at 9.
        val base = if (selected) max(9f, 24f * selectedBoost) else 9f
        // The label floor applies from the threshold up, ranging from 10 to 42 pixels.
        return if (ZoomFade.isVisible(zoom, threshold)) max(base, ZoomFade.labelScale(zoom, threshold) / 2f) else base
    }
}
