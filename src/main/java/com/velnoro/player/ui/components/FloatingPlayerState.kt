package com.velnoro.player.ui.components

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import kotlin.math.roundToInt

/**
 * Position state for the floating player overlay.
 */
@Stable
internal class FloatingPlayerState(inWindowOffset: IntOffset?, private val onSave: (IntOffset) -> Unit) {
    private var offset by mutableStateOf<IntOffset?>(inWindowOffset)
    private var size by mutableStateOf(IntSize.Zero)
    private var containerSize by mutableStateOf(IntSize.Zero)
    var savedOffset by mutableStateOf<IntOffset?>(null)
    /** The external player on show, while its overlay is shown. */
    var track by mutableStateOf<ExternalPlayerController?>(null)
    /** Where the player's content sits on the screen, as its overlay last reported. */
    var anchorPosition by mutableStateOf(IntOffset.Zero)
        private set
    /** Count of mounted overlays sharing this state. */
    var refCount: Int = 0

    fun clampedPosition(): IntOffset =
        clampOffset(offset ?: IntOffset.Zero, size, containerSize)

    /**
     * Sizes change often; the offset is seeded only once and is never reset here.
     */
    fun updateSizes(size: IntSize, containerSize: IntSize) {
        this.size = size
        this.containerSize = containerSize
        // Seed the offset once, as soon as both sizes are known.
        if (offset == null && size != IntSize.Zero && containerSize != IntSize.Zero) {
            // Starts at the left edge and bottom of the range, e.g. size 400 tall, container 100
            // tall gives y=300.
            offset = IntOffset(0, size.height - containerSize.height)
        }
    }

    fun drag(delta: Offset) {
        // Starting from the clamped value keeps a drag past an edge from building up hidden
        // overshoot.
        val current = clampedPosition()
        offset = clampOffset(
            IntOffset(current.x + delta.x.roundToInt(), current.y + delta.y.roundToInt()),
            size,
            containerSize,
        )
    }

    fun updateAnchorPosition(position: IntOffset) {
        anchorPosition = position
    }

    fun attach(controller: ExternalPlayerController) {
        track = controller
    }

    /** Lets go of [controller] unless a newer overlay's player has taken its place. */
    fun detach(controller: ExternalPlayerController) {
        if (track === controller) track = null
    }

    /**
     * Saves the raw offset, which may lie outside the current range; nothing is saved before one
     * is seeded.
     */
    fun save() {
        offset?.let(onSave)
    }
}
