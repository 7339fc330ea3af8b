package com.velnoro.p3.ui.shell.onboarding.counter

/** One animation frame's resolved position for a covers tile. */
internal data class CoverTileFrame(
    val xDp: Float,
    val yDp: Float,
    val rotationDegrees: Float,
    val scale: Float,
    val alpha: Float,
)
