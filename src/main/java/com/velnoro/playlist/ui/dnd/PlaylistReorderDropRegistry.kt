package com.velnoro.playlist.ui.dnd

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

/**
 * The rows of a playlist that take dragged playlist items, to reorder the list. Each registration
 * names its row, the placements it takes (before or after the row), whether it accepts the dragged
 * items there and what a drop does; a forced placement (the end of the list) skips the split at the
 * row's middle. Bounds are in window coordinates, as the pointer offsets in [DragState] are.
 */
object PlaylistReorderDropRegistry {
    enum class Placement { Before, After }

    private class Target(
        val canDrop: (List<DragState.PlaylistItem>, Placement) -> Boolean,
        val placements: Set<Placement>,
        val onDrop: (List<DragState.PlaylistItem>, Placement) -> Boolean,
        val rowKey: String,
        val forcedPlacement: Placement?,
    ) {
        var bounds by mutableStateOf(Rect.Zero)
    }

    private val targets = mutableStateMapOf<String, Target>()

    // Only ever increases, so a key is never reused after unregister.
    private var idCounter = 0

    /** Registers a drop target for the row [rowKey]; the key it returns updates and removes it. */
    fun register(
        canDrop: (List<DragState.PlaylistItem>, Placement) -> Boolean,
        placements: Set<Placement>,
        onDrop: (List<DragState.PlaylistItem>, Placement) -> Boolean,
        rowKey: String,
        forcedPlacement: Placement? = null,
    ): String {
        val key = "playlist-reorder-${idCounter++}"
        targets[key] = Target(canDrop, placements, onDrop, rowKey, forcedPlacement)
        return key
    }

    fun unregister(key: String) {
        targets.remove(key)
    }

    fun updateBounds(key: String, bounds: Rect) {
        targets[key]?.bounds = bounds
    }

    /** The row under a pointer: its key, its bounds, and whether it takes the dragged items at a placement. */
    class Hit(val key: String, val bounds: Rect, val canAccept: (List<DragState.PlaylistItem>, Placement) -> Boolean)

    /** The row under [pointer], as [tryDrop] finds it; null when none. */
    fun hitTest(pointer: Offset): Hit? = targets.values.lastOrNull { it.bounds.contains(pointer) }?.let { target ->
        Hit(target.rowKey, target.bounds) { items, placement -> placement in target.placements && target.canDrop(items, placement) }
    }

    /** The upper half of [bounds] puts a drop before the row, the lower half after it. */
    fun placementFor(bounds: Rect, pointer: Offset): Placement =
        if (pointer.y < bounds.top + bounds.height / 2f) Placement.Before else Placement.After

    /**
     * Drops the dragged playlist items on the row under the latest pointer position. Null when no
     * drag carries playlist items or no row takes them there; else what the row's drop gave.
     */
    fun tryDrop(): Boolean? {
        if (!DragState.isActive || DragState.isCommitted) return null
        val items = DragState.items.takeIf { it.isNotEmpty() } ?: return null
        // startOffset holds the latest pointer position.
        val point = DragState.startOffset ?: return null
        val target = targets.values.lastOrNull { it.bounds.contains(point) } ?: return null
        val placement = target.forcedPlacement ?: placementFor(target.bounds, point)
        if (placement !in target.placements || !target.canDrop(items, placement)) return null
        return target.onDrop(items, placement)
    }
}
