package com.velnoro.playlist.ui.dnd

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.IntSize

/**
 * Registry of measured bounds, keyed by id, used to hit-test a drag position
 * against the registered layouts.
 */
internal object DragBoundsRegistry {
    /**
     * This is a plain map, so lookups alone are invisible to snapshots and the version counter
     * stands in for change tracking.
     */
    private val bounds = HashMap<String, Rect>()

    // Bumped on every register/unregister so snapshot readers of findKeyAt
    // observe changes to the plain map.
    private var version by mutableIntStateOf(0)

    fun register(key: String, position: Offset, size: IntSize) {
        // Size is added to the position, so size and position must share the same pixel coordinate
        // space.
        bounds[key] = Rect(
            position.x,
            position.y,
            position.x + size.width,
            position.y + size.height,
        )
        version++
    }

    fun unregister(key: String) {
        // Removing a missing key leaves version unchanged, so readers are not invalidated
        // needlessly.
        if (this.bounds.remove(key) != null) {
            version++
        }
    }

    fun findKeyAt(offset: Offset): String? {
        // Read version so Compose tracks this function as dependent on state
        // mutations via register/unregister above.
        version
        // When bounds overlap, the first match in HashMap iteration order wins, and that order is
        // not defined.
        for ((k, b) in bounds) if (b.contains(offset)) return k
        return null
    }
}
