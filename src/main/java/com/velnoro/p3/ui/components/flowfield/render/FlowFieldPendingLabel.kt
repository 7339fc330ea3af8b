package com.velnoro.p3.ui.components.flowfield.render

// Colours are ARGB ints, not Compose Color.
internal data class FlowFieldPendingLabel(
    val text: String,
    val x: Float,
    val y: Float,
    val fontSize: Float,
    val fillArgb: Int,
    val strokeArgb: Int,
    val strokeWidth: Float,
)
