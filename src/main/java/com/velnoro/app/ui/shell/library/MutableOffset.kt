package com.velnoro.app.ui.shell.library

import androidx.compose.ui.geometry.Offset

/**
 * A mutable holder for an [Offset] (x, y) that can be updated in place.
 *
 * Stores the Offset value (a packed Long at runtime) and allows
 * in-place updates via setPackedValue.
 */
class MutableOffset(
    private var packedValue: Offset = Offset.Zero,
) {
    /**
     * Gets the current offset.
     *
     * @return The stored offset.
     */
    fun getPackedValue(): Offset = packedValue

    /**
     * Sets the current offset.
     *
     * @param value The offset to set.
     */
    fun setPackedValue(value: Offset) {
        // Offset is a value class over a packed Long, so storing it here replaces the held value
        // without allocating a holder.
        packedValue = value
    }

    /** The held offset, as the rows read and write it. */
    var value: Offset
        get() = packedValue
        set(value) { packedValue = value }
}
