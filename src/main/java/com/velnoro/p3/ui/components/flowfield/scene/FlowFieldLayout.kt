package com.velnoro.p3.ui.components.flowfield.scene

/**
 * Immutable snapshot of a flow field, built once and not mutated afterwards.
 *
 * Data is held in plain primitive arrays:
 * - positions of nodes and anchors, with their bounds and a spatial grid;
 * - identity and presentation: id / artwork / list membership (CSR) /
 *   buckets / labels.
 */
class FlowFieldLayout(
    val nodeCount: Int,
    val nodeIds: Array<String>,
    val indexById: Map<String, Int>,
    // Node positions + classification buckets.
    val xs: FloatArray,
    val ys: FloatArray,
    val buckets: ByteArray,
    // CSR: membership rows node -> list indices [rowOffsets[i], rowOffsets[i+1]).
    val rowOffsets: IntArray,
    val listMembers: IntArray,
    val listIds: Array<String>,
    val listNames: Array<String>,
    // Artwork per node; null when none is given.
    val artworks: Array<String?>,
    // Bucket CSR: nodes grouped by 6-level membership rank; 7 starts.
    val bucketStarts: IntArray,
    val bucketNodes: IntArray,
    val grid: SpatialGrid,
    // [minX, minY, maxX, maxY] over nodes and anchors.
    val bounds: FloatArray,
    // Anchor positions.
    val anchorXs: FloatArray,
    val anchorYs: FloatArray,
    val timestamp: Long
) {

    /** Each node's lists, as the renderer reads them: [rowOffsets] and [listMembers]. */
    val modelStarts: IntArray get() = rowOffsets
    val modelIds: IntArray get() = listMembers

    /** False when there are neither nodes nor anchors. */
    val isActive: Boolean get() = nodeCount > 0 || anchorXs.isNotEmpty()

    /**
     * Despite the name, this reads rowOffsets, which is indexed by node, so it returns the
     * membership count of node listIndex; valid for 0 until nodeCount.
     */
    fun listSize(listIndex: Int): Int = rowOffsets[listIndex + 1] - rowOffsets[listIndex]

    /**
     * Linear nearest-neighbor search over the nodes; returns -1 when no node
     * passing [predicate] lies within [maxDistance].
     */
    fun findNearest(
        pointX: Float,
        pointY: Float,
        maxDistance: Float = Float.MAX_VALUE,
        predicate: ((Int) -> Boolean)? = null
    ): Int {
        // Stays -1 when nodeCount is 0, when the predicate rejects every node, or when none is
        // strictly closer than maxDistance.
        var best = -1
        // Squared once so the loop compares squared distances and never takes a square root; a
        // node exactly at maxDistance is excluded because the test is strict.
        val bestSq = maxDistance * maxDistance
        var bestDist = bestSq
        for (i in 0 until nodeCount) {
            if (predicate != null && !predicate(i)) continue
            val dx = xs[i] - pointX
            val dy = ys[i] - pointY
            val dist = dx * dx + dy * dy
            // Strict less-than keeps the lowest index among nodes at equal distance.
            if (dist < bestDist) {
                bestDist = dist
                best = i
            }
        }
        return best
    }

    companion object {
        /**
         * Shared instance; its arrays are never written, so every caller may hold the same one.
         * rowOffsets has one entry and bucketStarts seven, matching the CSR shapes of a real
         * layout.
         */
        private val EMPTY = FlowFieldLayout(
            nodeCount = 0,
            nodeIds = emptyArray(),
            indexById = emptyMap(),
            xs = FloatArray(0),
            ys = FloatArray(0),
            buckets = ByteArray(0),
            rowOffsets = IntArray(1),
            listMembers = IntArray(0),
            listIds = emptyArray(),
            listNames = emptyArray(),
            artworks = emptyArray(),
            bucketStarts = IntArray(7),
            bucketNodes = IntArray(0),
            grid = SpatialGrid.EMPTY,
            bounds = floatArrayOf(0f, 0f, 0f, 0f),
            anchorXs = FloatArray(0),
            anchorYs = FloatArray(0),
            timestamp = 0L
        )
        fun empty(): FlowFieldLayout = EMPTY
    }
}
