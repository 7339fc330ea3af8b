package com.velnoro.p3.ui.components.flowfield.scene

import kotlin.math.max

/** How near a pointer must be to a track to hover it, in screen pixels. */
object HitRadius {
    /** 10 dp (20 on touch), or half the cover's size once covers show at [scale]. */
    fun radiusPx(scale: Float, artworkZoom: Float, isTouch: Boolean, density: Float): Float {
        val base = (if (isTouch) 20f else 10f) * density
        return if (ZoomFade.isVisible(scale, artworkZoom)) max(base, ZoomFade.labelScale(scale, artworkZoom) / 2f) else base
    }
}
