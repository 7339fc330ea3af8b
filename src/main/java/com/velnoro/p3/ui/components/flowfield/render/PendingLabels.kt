/*
 * Collects text labels into one shared, reusable list, which callers clear and refill.
 */
package com.velnoro.p3.ui.components.flowfield.render

internal object PendingLabels {
    // Reused; clear() keeps the capacity.
    val labels = ArrayList<FlowFieldPendingLabel>(64)
    fun clear() = labels.clear()
    fun add(text: String, x: Float, y: Float, fontSize: Float, fillArgb: Int, strokeArgb: Int, strokeWidth: Float) {
        labels.add(FlowFieldPendingLabel(text, x, y, fontSize, fillArgb, strokeArgb, strokeWidth))
    }
}
