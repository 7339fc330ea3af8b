package com.velnoro.p3.ui.components.flowfield.render

/**
 * Pooled working buffers. Each array starts empty and is reused; the `ensureXCapacity` methods grow an array
 * when it is smaller than requested and never shrink it. Growing replaces the array without copying its
 * contents.
 *
 *  - [posX]/[posY] hold two floats per requested element.
 *  - [ensureNodeCapacity] grows the per-node arrays in three groups: [velX]/[velY]/[accX]/[accY],
 *    [cellIndex], and [nodeIndex]/[heat]/[tempA]/[tempB]/[flagA]/[flagB]/[flagC].
 *  - [weights] and [keys] grow independently.
 */
class FlowFieldBuffers {
    var posX = FloatArray(0)
        private set
    var posY = FloatArray(0)
        private set
    var velX = FloatArray(0)
        private set
    var velY = FloatArray(0)
        private set
    var accX = FloatArray(0)
        private set
    var accY = FloatArray(0)
        private set
    var cellIndex = IntArray(0)
        private set
    var nodeIndex = IntArray(0)
        private set
    var heat = FloatArray(0)
        private set
    var tempA = FloatArray(0)
        private set
    var tempB = FloatArray(0)
        private set
    var flagA = BooleanArray(0)
        private set
    var flagB = BooleanArray(0)
        private set
    var flagC = BooleanArray(0)
        private set
    var weights = FloatArray(0)
        private set
    var keys = LongArray(0)
        private set

    /** The renderer's names for these buffers: star and glow positions, artwork sort keys, label slots and boxes, glyph widths. */
    val starPositions: FloatArray get() = posX
    val glowPositions: FloatArray get() = posY
    val boxX: FloatArray get() = accX
    val boxY: FloatArray get() = heat
    val boxW: FloatArray get() = tempA
    val boxH: FloatArray get() = tempB
    val glyphWidths: FloatArray get() = weights

    fun ensureStarCapacity(capacity: Int) = ensurePosXCapacity(capacity)

    fun ensureGlowCapacity(capacity: Int) = ensurePosYCapacity(capacity)

    fun ensureArtworkCapacity(capacity: Int) = ensureKeyCapacity(capacity)

    fun ensureLabelCapacity(capacity: Int) = ensureNodeCapacity(capacity)

    fun ensureGlyphCapacity(capacity: Int) = ensureWeightCapacity(capacity)

    fun ensurePosXCapacity(capacity: Int) {
        // Each element takes two slots, so a capacity of 100 needs 200 floats; callers index as
        // 2*i and 2*i+1.
        val wanted = capacity * 2
        // A grown array starts zeroed, so callers must refill it after any call that may grow it.
        if (posX.size < wanted) posX = FloatArray(wanted)
    }

    fun ensurePosYCapacity(capacity: Int) {
        val wanted = capacity * 2
        if (posY.size < wanted) posY = FloatArray(wanted)
    }

    fun ensureNodeCapacity(capacity: Int) {
        // Each group is tested on its first array only, so arrays within a group always share one
        // size.
        if (velX.size < capacity) {
            velX = FloatArray(capacity)
            velY = FloatArray(capacity)
            accX = FloatArray(capacity)
            accY = FloatArray(capacity)
        }
        if (cellIndex.size < capacity) {
            cellIndex = IntArray(capacity)
        }
        // This group grows together; a caller may hold a stale reference to any member after
        // growth.
        if (nodeIndex.size < capacity) {
            nodeIndex = IntArray(capacity)
            heat = FloatArray(capacity)
            tempA = FloatArray(capacity)
            tempB = FloatArray(capacity)
            flagA = BooleanArray(capacity)
            flagB = BooleanArray(capacity)
            flagC = BooleanArray(capacity)
        }
    }

    fun ensureWeightCapacity(capacity: Int) {
        if (weights.size < capacity) weights = FloatArray(capacity)
    }

    fun ensureKeyCapacity(capacity: Int) {
        if (keys.size < capacity) keys = LongArray(capacity)
    }
}
