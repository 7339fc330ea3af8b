package com.velnoro.app.ui.shell.library

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt

/**
 * A mutable version of [IntOffset] that can be updated in place without allocating a new instance.
 *
 * @property x The horizontal component of the offset in pixels (mutable).
 * @property y The vertical component of the offset in pixels (mutable).
 */
class MutableIntOffset(
    private var x: Int = 0,
    private var y: Int = 0,
) {
    /**
     * Gets the current value as an [IntOffset].
     *
     * @return The offset built from x and y.
     */
    fun getPackedValue(): IntOffset = IntOffset(x, y)

    /**
     * Sets the value from an [Offset], rounding each component to the nearest pixel.
     *
     * @param value The offset to set.
     */
    fun setPackedValue(value: Offset) {
        // Each component is rounded to the nearest pixel, e.g. 2.5 becomes 3 and -1.4 becomes -1.
        x = value.x.roundToInt()
        y = value.y.roundToInt()
    }
}
