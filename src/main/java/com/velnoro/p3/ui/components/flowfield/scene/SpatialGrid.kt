package com.velnoro.p3.ui.components.flowfield.scene

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.sqrt

/**
 * Immutable uniform-grid broad phase over a node set, built by [build]; [findNearest] walks only the cells
 * within a search radius. The node coordinate arrays are only read here.
 */
class SpatialGrid private constructor(
    private val cellSize: Float,
    /** cellStart[i]..cellStart[i+1] is node run for cell i, in [slotByKey] slot order. */
    private val cellStart: IntArray,
    private val slotByKey: HashMap<Long, Int>,
    /** Node indices bucketed by cell. */
    private val nodeIndices: IntArray,
) {
    /**
     * Nearest node within [radius] of (x, y), or -1 if none. Walks only cells within the radius worth of grid
     * steps.
     *
     * @param xs Node x-coordinates indexed by node.
     * @param ys Node y-coordinates indexed by node.
     * @param x Cursor x in canvas coordinates.
     * @param y Cursor y in canvas coordinates.
     * @param radius Search radius in canvas units.
     * @param accept Optional per-node predicate; a node failing it is skipped.
     */
    fun findNearest(xs: FloatArray, ys: FloatArray, x: Float, y: Float, radius: Float, accept: ((Int) -> Boolean)? = null): Int {
        // The shared empty grid has zero cell size, so this guard also covers it.
        if (nodeIndices.isEmpty() || cellSize <= 0f) return -1
        // At least one ring of neighbour cells is searched even for a radius smaller than a cell.
        val reach = max(1, ceil(radius / cellSize).toInt())
        val cx = floor(x / cellSize).toInt()
        val cy = floor(y / cellSize).toInt()
        var best = -1
        // Starting at radius squared makes nodes outside the radius never win, and a tie keeps the
        // first node found.
        var bestDist = radius * radius
        for (gx in cx - reach..cx + reach) {
            for (gy in cy - reach..cy + reach) {
                // Cells with no nodes have no slot and are skipped.
                val slot = slotByKey[packCellKey(gx, gy)] ?: continue
                for (slotEntry in cellStart[slot] until cellStart[slot + 1]) {
                    val node = nodeIndices[slotEntry]
                    if (accept != null && !accept(node)) continue
                    val dx = xs[node] - x
                    val dy = ys[node] - y
                    val dist = dx * dx + dy * dy
                    if (dist < bestDist) {
                        bestDist = dist
                        best = node
                    }
                }
            }
        }
        return best
    }

    companion object {
        /** Minimum number of cells along the longer side of the node bounds. */
        private const val BUCKET_SIZE = 8

        /**
         * A single zero start keeps cellStart one longer than the slot count, as build does.
         */
        val EMPTY = SpatialGrid(0f, intArrayOf(0), hashMapOf(), IntArray(0))

        /** Empty grid for an empty node set. */
        fun empty(): SpatialGrid = EMPTY

        /** Packs a signed cell coordinate pair into one map key. @param x Cell x. @param y Cell y. */
        fun packCellKey(x: Int, y: Int): Long = (x.toLong() shl 32) or (y.toLong() and 0xFFFF_FFFFL)

        /**
         * Cell size that splits the longer side of [bounds] into at least [BUCKET_SIZE] cells, or about
         * sqrt([count]) cells for larger node sets.
         */
        fun cellSizeFor(bounds: FloatArray, count: Int): Float {
            // A zero-span set, such as a single node, is given a tiny span so the cell size stays
            // positive.
            val span = max(bounds[2] - bounds[0], bounds[3] - bounds[1]).coerceAtLeast(0.001f)
            // For example, a span of 100 with 400 nodes gives 100 / 20 = 5 units per cell.
            return span / max(BUCKET_SIZE.toFloat(), sqrt(count.toFloat()))
        }

        /**
         * Builds a grid over the node arrays in [bounds].
         *
         * @param xs Node x-coordinates indexed by node.
         * @param ys Node y-coordinates indexed by node.
         * @param bounds Node bounding box [minX, minY, maxX, maxY].
         * @param count Number of nodes.
         */
        fun build(xs: FloatArray, ys: FloatArray, bounds: FloatArray, count: Int): SpatialGrid {
            if (count == 0) return empty()
            val cellSize = cellSizeFor(bounds, count)
            val keys = LongArray(count)
            val countByKey = HashMap<Long, Int>()
            for (i in 0 until count) {
                // Floor, not truncation, keeps cells near zero from merging across the origin.
                val key = packCellKey(floor(xs[i] / cellSize).toInt(), floor(ys[i] / cellSize).toInt())
                keys[i] = key
                countByKey[key] = (countByKey[key] ?: 0) + 1
            }
            val slotByKey = HashMap<Long, Int>(countByKey.size)
            val cellStart = IntArray(countByKey.size + 1)
            var slot = 0
            // Slot order follows map iteration order; only the contiguous runs matter for lookup.
            for ((key, n) in countByKey) {
                slotByKey[key] = slot
                cellStart[slot + 1] = cellStart[slot] + n
                slot++
            }
            // A copy lets cellStart keep run starts while cursor advances to each run's next free
            // position.
            val cursor = cellStart.copyOf()
            val nodeIndices = IntArray(count)
            for (i in 0 until count) {
                val s = slotByKey.getValue(keys[i])
                nodeIndices[cursor[s]] = i
                // Each node fills its run in ascending index order.
                cursor[s]++
            }
            return SpatialGrid(cellSize, cellStart, slotByKey, nodeIndices)
        }
    }
}

/** The node nearest (x, y) within [radius] in [grid], or -1. */
fun nearestNodeIndex(grid: SpatialGrid, xs: FloatArray, ys: FloatArray, x: Float, y: Float, radius: Float): Int =
    grid.findNearest(xs, ys, x, y, radius)
