package com.velnoro.playlist.ui.dnd

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

/**
 * Collects drop targets for reorder interactions.
 * Hit testing decides whether a drop lands Before/After a target (based on hovered row half).
 */
object DropTargetRegistry {
    /**
     * Describes what a drop at the current pointer would do; a null targetKey is kept so the
     * preview can still show a target that has no key.
     */
    data class Preview(
        val targetKey: String?,
        val placement: PlaylistReorderDropRegistry.Placement,
    )

    data class Target(
        val id: String,
        val onDrop: (PlaylistReorderDropRegistry.Placement) -> Boolean,
        val targetKey: String?,
        val playlistKey: String,
        val forcedPlacement: PlaylistReorderDropRegistry.Placement?,
    ) {
        /**
         * Zero until layout reports a position, so an unmeasured target contains no point except
         * the origin and cannot normally be hit.
         */
        var rect by mutableStateOf(Rect.Zero)
    }
    private val targets = mutableStateListOf<Target>()

    /**
     * Only ever increases, so ids are never reused after unregister within the process.
     */
    private var idCounter = 0

    fun register(
        onDrop: (PlaylistReorderDropRegistry.Placement) -> Boolean,
        playlistKey: String,
        targetKey: String? = null,
        forcedPlacement: PlaylistReorderDropRegistry.Placement? = null,
    ): String {
        // The id, not targetKey, is the lookup key for every later rect update, placement query
        // and unregister.
        val id = "playlist-assignment-${idCounter++}"
        targets += Target(
            id = id,
            onDrop = onDrop,
            targetKey = targetKey,
            playlistKey = playlistKey,
            forcedPlacement = forcedPlacement,
        )
        return id
    }

    fun unregister(id: String) {
        // Unknown ids remove nothing; repeated calls are harmless.
        targets.removeAll { it.matchesKey(id) }
    }

    /**
     * Expects topLeft in the same window coordinates as the pointer offsets stored in DragState.
     */
    fun updateTargetRect(key: String, topLeft: androidx.compose.ui.geometry.Offset, size: androidx.compose.ui.unit.IntSize) {
        val rect = Rect(
            left = topLeft.x,
            top = topLeft.y,
            right = topLeft.x + size.width,
            bottom = topLeft.y + size.height
        )
        // An unknown key is silently ignored, for example when the target was unregistered before
        // its layout callback ran.
        targets.firstOrNull { it.matchesKey(key) }?.rect = rect
    }

    /**
     * Find a registered target under the given coordinates (prefers the latest target with a target key).
     */
    fun findTargetAt(offset: Offset): Target? = targets
        .lastOrNull { target ->
            target.targetKey != null && target.rect.contains(offset)
        }
        ?: targets.firstOrNull { it.rect.contains(offset) }

    /**
     * Compute placement (Before/After) for a target by splitting on row midpoint,
     * unless the target has a forced placement.
     */
    fun placementFor(key: String, dropPoint: Offset): PlaylistReorderDropRegistry.Placement? {
        // Null when the id is unknown or the point lies outside the target's rect, so callers can
        // treat both as "no drop".
        val target = targets.firstOrNull { it.matchesKey(key) } ?: return null
        if (!target.rect.contains(dropPoint)) return null
        // A forced placement skips the midpoint split entirely.
        target.forcedPlacement?.let { return it }
        // For a row spanning y 100 to 140, mid is 120: y 119 gives Before, y 120 gives After.
        val mid = target.rect.top + (target.rect.bottom - target.rect.top) / 2f
        return if (dropPoint.y < mid) {
            PlaylistReorderDropRegistry.Placement.Before
        } else {
            PlaylistReorderDropRegistry.Placement.After
        }
    }

    fun previewAt(dropPoint: Offset): Preview? {
        val target = findTargetAt(dropPoint) ?: return null
        // Can only be null here if the rect changed between the hit test and this lookup.
        val placement = placementFor(target.id, dropPoint) ?: return null
        return Preview(target.targetKey, placement)
    }

    /**
     * Runs the drop handler of the target under the latest known pointer position.
     * Returns null when no drag is active or no target accepts the position.
     */
    fun tryDrop(): Boolean? {
        // Once committed, the drop is not handled again; commit makes repeated releases no-ops.
        if (!DragState.isActive || DragState.isCommitted) return null
        // startOffset holds the latest pointer position, not the first.
        val dropPoint = DragState.startOffset ?: return null
        val target = findTargetAt(dropPoint) ?: return null

        // Ignore drops onto the drag's source
        if (target.playlistKey == DragState.sourceKey) return null
        // Rechecks the rect against the same point, so a hit target normally yields a placement.
        val placement = placementFor(target.id, dropPoint) ?: return null
        return target.onDrop(placement)
    }

    private fun Target.matchesKey(key: String): Boolean = id == key
}
