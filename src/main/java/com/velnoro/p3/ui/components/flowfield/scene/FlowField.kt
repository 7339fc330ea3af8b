package com.velnoro.p3.ui.components.flowfield.scene

import kotlin.math.ceil
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.roundToInt

/**
 * Builds the membership-region flow field:
 *   - per-list anchors derived from adaptive quadtree leaves containing high
 *     marginal membership for that list,
 *   - per-list relative-strength ranks.
 *
 * A "region" is a quadtree cell where one list is markedly over-represented
 * relative to the global membership frequency. The centroid of the list's nodes
 * inside the cell is the label anchor.
 */
class FlowField private constructor(
    /** Number of region anchors. */
    val leafCount: Int,
    /** Backing list ID for each region anchor (parallel to [anchorX]/[anchorY]). */
    val listIds: IntArray,
    /** Anchor X per region, in the layout's coordinate space. */
    val anchorX: FloatArray,
    /** Anchor Y per region, mirror of [anchorX]. */
    val anchorY: FloatArray,
    /** Per-region density weight (raw, pre-rank). */
    private val weights: DoubleArray,
    /** Per-region normalized rank score in `[0, 1]` (highest weight = 0.0). */
    val rankScores: FloatArray,
    /** Region indices sorted by descending weight (rank order). */
    val rankOrder: IntArray,
    /**
     * Per-list average node X, parallel to the layout's `listIds` array. Used
     * for a fallback position when a list has no matching regions.
     */
    val listCentroidX: FloatArray,
    /** Per-list average node Y, parallel to the layout's `listIds` array. */
    val listCentroidY: FloatArray,
    private val listCentroidCount: IntArray,
    /** Grid resolution the field was built with. */
    private val regionGridSize: Int,
    /** Layout generation timestamp this field was built from. */
    private val generation: Long,
) {
    /** The renderer's names: each region's list, and a list's label point (its centroid). */
    val regionModels: IntArray get() = listIds
    val modelAnchorX: FloatArray get() = listCentroidX
    val modelAnchorY: FloatArray get() = listCentroidY

    fun hasLabel(listIndex: Int): Boolean = hasListCentroid(listIndex)

    /** True when [listIndex] is in range and has at least one node contributing to its centroid. */
    fun hasListCentroid(listIndex: Int): Boolean =
        listIndex in listCentroidCount.indices && listCentroidCount[listIndex] > 0

    companion object {
        /** Empty field for the "no layout yet" case. */
        val EMPTY = FlowField(
            leafCount = 0,
            listIds = IntArray(0),
            anchorX = FloatArray(0),
            anchorY = FloatArray(0),
            weights = DoubleArray(0),
            rankScores = FloatArray(0),
            rankOrder = IntArray(0),
            listCentroidX = FloatArray(0),
            listCentroidY = FloatArray(0),
            listCentroidCount = IntArray(0),
            regionGridSize = 0,
            generation = 0L,
        )

        /** Builds a region field from the current membership layout. */
        fun build(layout: FlowFieldLayout, regionGridSize: Int): FlowField {
            val nodeCount = layout.nodeCount
            val listSlotCount = layout.listIds.size

            // Per-list node-average centroid pass.
            val centroidX = FloatArray(listSlotCount)
            val centroidY = FloatArray(listSlotCount)
            val centroidCount = IntArray(listSlotCount)
            for (idx in 0 until nodeCount) {
                for (k in layout.rowOffsets[idx] until layout.rowOffsets[idx + 1]) {
                    val listIdx = layout.listMembers[k]
                    centroidX[listIdx] += layout.xs[idx]
                    centroidY[listIdx] += layout.ys[idx]
                    centroidCount[listIdx]++
                }
            }
            for (i in 0 until listSlotCount) {
                if (centroidCount[i] > 0) {
                    centroidX[i] /= centroidCount[i]
                    centroidY[i] /= centroidCount[i]
                }
            }

            // Even with no nodes or an invalid grid size, callers still get per-list centroids
            // through the fallback.
            if (nodeCount == 0 || regionGridSize < 1) {
                return buildFallback(centroidX, centroidY, centroidCount, regionGridSize, layout)
            }

            // Active (non-empty) node indices.
            val activeNodes = IntArray(nodeCount)
            var activeCount = 0

            // Bounds + global list frequency.
            val listNodeCount = IntArray(listSlotCount)
            var boundsMinX = Float.POSITIVE_INFINITY
            var boundsMinY = Float.POSITIVE_INFINITY
            var boundsMaxX = Float.NEGATIVE_INFINITY
            var boundsMaxY = Float.NEGATIVE_INFINITY

            for (idx in 0 until nodeCount) {
                val rowStart = layout.rowOffsets[idx]
                val rowEnd = layout.rowOffsets[idx + 1]
                // Nodes with no list memberships are excluded from bounds, frequencies and the
                // quadtree.
                if (rowEnd > rowStart) {
                    activeNodes[activeCount++] = idx
                    val x = layout.xs[idx]
                    val y = layout.ys[idx]
                    if (x < boundsMinX) boundsMinX = x
                    if (x > boundsMaxX) boundsMaxX = x
                    if (y < boundsMinY) boundsMinY = y
                    if (y > boundsMaxY) boundsMaxY = y
                    for (k in rowStart until rowEnd) {
                        listNodeCount[layout.listMembers[k]]++
                    }
                }
            }

            if (activeCount == 0) {
                return buildFallback(centroidX, centroidY, centroidCount, regionGridSize, layout)
            }

            val activeIndices = activeNodes.copyOf(activeCount)
            // A floor on the span keeps the spacing rule nonzero when every active node shares one
            // coordinate.
            val spanX = maxOf(boundsMaxX - boundsMinX, 1e-6f)
            val spanY = maxOf(boundsMaxY - boundsMinY, 1e-6f)
            val rootMinX = boundsMinX
            val rootMinY = boundsMinY
            val rootMaxX = boundsMaxX
            val rootMaxY = boundsMaxY
            // Depth is capped at ceil(log2(grid)) + 1, e.g. grid 8 gives depth 4, so leaves are no
            // finer than about one grid cell.
            val maxQuadtreeDepth = maxOf(1, ceil(log2(regionGridSize.toDouble())).toInt() + 1)
            // Leaves split until they hold about activeCount / grid² nodes, but never split below
            // 6; e.g. 1000 nodes on an 8 grid round to 16.
            val maxLeafNodes = maxOf(
                6,
                (activeCount.toDouble() / (regionGridSize.toDouble() * regionGridSize)).roundToInt(),
            )

            // Quadtree leaves: (minX, minY, maxX, maxY) with active node indices.
            val leaves = ArrayList<Cell>()
            subdivide(
                layout, rootMinX, rootMinY, rootMaxX, rootMaxY, activeIndices, 0,
                maxQuadtreeDepth, maxLeafNodes, leaves,
            )

            if (leaves.isEmpty()) {
                return buildFallback(centroidX, centroidY, centroidCount, regionGridSize, layout)
            }

            // Build (leaf, list, score) candidates: list members present in the leaf,
            // weighted by relative log-lift (local frequency vs global frequency).
            val candidates = ArrayList<Candidate>()
            val localListNodeCount = IntArray(listSlotCount)
            val localTouched = IntArray(listSlotCount)
            for (leafIdx in leaves.indices) {
                val leaf = leaves[leafIdx]
                var touchedCount = 0
                for (idx in leaf.indices) {
                    for (k in layout.rowOffsets[idx] until layout.rowOffsets[idx + 1]) {
                        val lIdx = layout.listMembers[k]
                        // The first hit for a list in this leaf records it, so only touched
                        // entries are read and reset, avoiding a full clear per leaf.
                        if (localListNodeCount[lIdx] == 0) localTouched[touchedCount++] = lIdx
                        localListNodeCount[lIdx]++
                    }
                }
                for (t in 0 until touchedCount) {
                    val listIdx = localTouched[t]
                    val localCount = localListNodeCount[listIdx]
                    // Zeroing here leaves the array clean for the next leaf.
                    localListNodeCount[listIdx] = 0
                    val globalCount = listNodeCount[listIdx]
                    if (localCount < 2 || globalCount == 0) continue
                    // Skip lists present on more than half of the active nodes.
                    if (globalCount > activeCount * 0.5) continue
                    val localFrac = localCount.toDouble() / leaf.indices.size
                    // The lift is ln(active / global): a list on 10 of 1000 active nodes gives ln
                    // 100 ≈ 4.6, and a leaf with 5 of its 20 nodes in that list scores 0.25 × 4.6
                    // ≈ 1.15.
                    val lift = ln(activeCount.toDouble() / globalCount)
                    val score = localFrac * lift
                    if (score > 0) {
                        candidates.add(Candidate(leafIdx, listIdx, score))
                    }
                }
            }

            if (candidates.isEmpty()) {
                return buildFallback(centroidX, centroidY, centroidCount, regionGridSize, layout)
            }

            // Global non-maximum suppression. Sort all candidates by score descending,
            // ties broken by the layout's list id. Two limits:
            //   - at most 3 anchors per list
            //   - min spacing between same-list anchors = max(span w, h) × 0.28
            // Each leaf holds at most one anchor.
            candidates.sortWith(compareByDescending<Candidate> { it.score }.thenBy { layout.listIds[it.listId] })

            // For a 1000 by 600 span, same-list anchors must be at least 280 apart, measured
            // between leaf centers, not anchor centroids.
            val minDist = maxOf(spanX, spanY) * 0.28
            val leafCenterX = DoubleArray(leaves.size) { (leaves[it].minX + leaves[it].maxX) / 2.0 }
            val leafCenterY = DoubleArray(leaves.size) { (leaves[it].minY + leaves[it].maxY) / 2.0 }

            val usedLeaf = BooleanArray(leaves.size)
            val acceptedPerList = HashMap<Int, ArrayList<DoubleArray>>()
            val accepted = ArrayList<Candidate>()
            val maxAnchorsPerListGlobal = 3

            for (cand in candidates) {
                // Candidates run in score order, so the highest-scoring list claims each leaf.
                if (usedLeaf[cand.leaf]) continue
                val cx = leafCenterX[cand.leaf]
                val cy = leafCenterY[cand.leaf]
                val positions = acceptedPerList[cand.listId]
                if (positions != null) {
                    if (positions.size >= maxAnchorsPerListGlobal) continue
                    var blocked = false
                    for (p in positions) {
                        val dx = p[0] - cx
                        val dy = p[1] - cy
                        if (hypot(dx, dy) < minDist) { blocked = true; break }
                    }
                    if (blocked) continue
                }
                usedLeaf[cand.leaf] = true
                acceptedPerList.getOrPut(cand.listId) { ArrayList(maxAnchorsPerListGlobal) }.add(doubleArrayOf(cx, cy))
                accepted.add(cand)
            }

            if (accepted.isEmpty()) {
                return buildFallback(centroidX, centroidY, centroidCount, regionGridSize, layout)
            }

            val acceptedLeafIds = accepted.map { it.leaf }

            // Per-leaf anchor = centroid of nodes in the leaf that are members of the
            // winning list. Per-leaf weight = leaf nodeCount / leaf area.
            val resultCount = accepted.size
            val resultListIds = IntArray(resultCount)
            val resultAnchorX = FloatArray(resultCount)
            val resultAnchorY = FloatArray(resultCount)
            val resultWeights = DoubleArray(resultCount)

            for (slot in 0 until resultCount) {
                val leafIdx = acceptedLeafIds[slot]
                val leaf = leaves[leafIdx]
                val winningList = accepted[slot].listId
                var sumX = 0.0
                var sumY = 0.0
                var winningCount = 0
                for (idx in leaf.indices) {
                    if (listContains(layout, idx, winningList)) {
                        sumX += layout.xs[idx].toDouble()
                        sumY += layout.ys[idx].toDouble()
                        winningCount++
                    }
                }
                // A leaf of zero area gets a floor so the density weight stays finite.
                val area = maxOf((leaf.maxX - leaf.minX).toDouble() * (leaf.maxY - leaf.minY), 1e-9)
                resultListIds[slot] = winningList
                // winningCount is at least 2, because candidates require localCount of 2 or more
                // from the same leaf.
                resultAnchorX[slot] = (sumX / winningCount).toFloat()
                resultAnchorY[slot] = (sumY / winningCount).toFloat()
                resultWeights[slot] = leaf.indices.size.toDouble() / area
            }

            // Rank sort.
            val sortedOrder = (0 until resultCount)
                .sortedWith(compareByDescending<Int> { resultWeights[it] }.thenBy { it })
                .toIntArray()
            val rankScores = FloatArray(resultCount)
            // The maximum with 1 keeps a single region at score 0 instead of dividing by zero;
            // otherwise ranks spread evenly from 0 to 1.
            val denom = maxOf(1, resultCount - 1)
            for (rank in sortedOrder.indices) {
                rankScores[sortedOrder[rank]] = rank.toFloat() / denom
            }

            return FlowField(
                leafCount = resultCount,
                listIds = resultListIds,
                anchorX = resultAnchorX,
                anchorY = resultAnchorY,
                weights = resultWeights,
                rankScores = rankScores,
                rankOrder = sortedOrder,
                listCentroidX = centroidX,
                listCentroidY = centroidY,
                listCentroidCount = centroidCount,
                regionGridSize = regionGridSize,
                generation = layout.timestamp,
            )
        }

        private fun buildFallback(
            centroidX: FloatArray,
            centroidY: FloatArray,
            centroidCount: IntArray,
            regionGridSize: Int,
            layout: FlowFieldLayout,
        ) = FlowField(
            leafCount = 0,
            listIds = IntArray(0),
            anchorX = FloatArray(0),
            anchorY = FloatArray(0),
            weights = DoubleArray(0),
            rankScores = FloatArray(0),
            rankOrder = IntArray(0),
            listCentroidX = centroidX,
            listCentroidY = centroidY,
            listCentroidCount = centroidCount,
            regionGridSize = regionGridSize,
            generation = layout.timestamp,
        )

        /** Quadtree cell covering a rectangle and the active node indices that fall inside it. */
        private class Cell(
            val minX: Float,
            val minY: Float,
            val maxX: Float,
            val maxY: Float,
            val indices: IntArray,
        )

        private class Candidate(val leaf: Int, val listId: Int, val score: Double)

        private fun subdivide(
            layout: FlowFieldLayout,
            minX: Float,
            minY: Float,
            maxX: Float,
            maxY: Float,
            indices: IntArray,
            depth: Int,
            maxDepth: Int,
            maxLeafNodes: Int,
            out: ArrayList<Cell>,
        ) {
            // Empty quadrants produce no leaf, so leaves only ever hold nodes.
            if (indices.isEmpty()) return
            // Recursion stops on a small node count or the depth cap, so coincident points cannot
            // recurse forever.
            if (indices.size <= maxLeafNodes || depth >= maxDepth) {
                out.add(Cell(minX, minY, maxX, maxY, indices))
                return
            }
            val midX = (minX + maxX) / 2f
            val midY = (minY + maxY) / 2f
            val quadNodes = arrayOf(ArrayList<Int>(), ArrayList(), ArrayList(), ArrayList())
            for (idx in indices) {
                // Points on a midpoint go to the upper or right quadrant, so every node lands in
                // exactly one child.
                val q = (if (layout.xs[idx] >= midX) 1 else 0) + (if (layout.ys[idx] >= midY) 2 else 0)
                quadNodes[q].add(idx)
            }
            subdivide(layout, minX, minY, midX, midY, quadNodes[0].toIntArray(), depth + 1, maxDepth, maxLeafNodes, out)
            subdivide(layout, midX, minY, maxX, midY, quadNodes[1].toIntArray(), depth + 1, maxDepth, maxLeafNodes, out)
            subdivide(layout, minX, midY, midX, maxY, quadNodes[2].toIntArray(), depth + 1, maxDepth, maxLeafNodes, out)
            subdivide(layout, midX, midY, maxX, maxY, quadNodes[3].toIntArray(), depth + 1, maxDepth, maxLeafNodes, out)
        }

        private fun listContains(layout: FlowFieldLayout, nodeIdx: Int, listId: Int): Boolean {
            for (k in layout.rowOffsets[nodeIdx] until layout.rowOffsets[nodeIdx + 1]) {
                if (layout.listMembers[k] == listId) return true
            }
            return false
        }
    }
}
