package com.velnoro.p3.ui.components.flowfield.scene

/**
 * Immutable snapshot of a set of selected node ids resolved against a layout:
 * a per-node mask, the selected node indices, the lists they belong to and
 * their bounds.
 */
class FlowFieldSelection private constructor(
    val isActive: Boolean,
    private val mask: ByteArray,
    private val nodeIndices: IntArray,
    val listIds: IntArray,
    // Membership flags indexed by list index; null when no list filter applies.
    private val listMask: BooleanArray?,
    // Mask test for node indices; null when there is no mask.
    val predicate: ((Int) -> Boolean)?,
    // Nodes the glow covers; defaults to nodeIndices.
    val glowNodes: IntArray = nodeIndices,
    // Bounds [minX, minY, maxX, maxY] of the selected nodes; null when there are none.
    val bounds: FloatArray? = null
) {

    /**
     * Out-of-range indices and an inactive selection read as unmasked rather than throwing.
     */
    fun isMasked(index: Int): Boolean = isActive && index in mask.indices && mask[index].toInt() == 1

    /**
     * True when there is no list mask or the list at [index] belongs to the selection.
     */
    fun isListEligible(index: Int): Boolean = listMask == null || (index in listMask.indices && listMask[index])

    companion object {
        private val EMPTY = FlowFieldSelection(
            isActive = false, mask = ByteArray(0), nodeIndices = IntArray(0),
            listIds = IntArray(0), listMask = null, predicate = null
        )
        fun empty(): FlowFieldSelection = EMPTY

        /**
         * Resolves [ids] against [layout].
         */
        fun select(layout: FlowFieldLayout, ids: Set<String>): FlowFieldSelection {
            val nodeCount = layout.nodeCount
            if (ids.isEmpty()) return EMPTY
            // At least as many ids as nodes: collect the glow nodes only, without a mask.
            if (ids.size >= nodeCount) return selectByIds(layout, ids)

            val mask = ByteArray(nodeCount)
            val nodeIndices = IntArray(nodeCount)
            val listMask = BooleanArray(layout.listIds.size)
            var nodeCursor = 0
            var listCount = 0
            var boundsMinX = Float.POSITIVE_INFINITY; var boundsMinY = Float.POSITIVE_INFINITY
            var boundsMaxX = Float.NEGATIVE_INFINITY; var boundsMaxY = Float.NEGATIVE_INFINITY
            // Single pass: mask + node indices + glow bounds + list eligibility
            // together.
            for (index in 0 until nodeCount) {
                if (layout.nodeIds[index] in ids) {
                    mask[index] = 1
                    nodeIndices[nodeCursor++] = index
                    val x = layout.xs[index]; val y = layout.ys[index]
                    if (x < boundsMinX) boundsMinX = x
                    if (x > boundsMaxX) boundsMaxX = x
                    if (y < boundsMinY) boundsMinY = y
                    if (y > boundsMaxY) boundsMaxY = y
                    for (membership in layout.rowOffsets[index] until layout.rowOffsets[index + 1]) {
                        val listIndex = layout.listMembers[membership]
                        // Each list is counted once, so listCount equals the number of distinct
                        // lists touched.
                        if (!listMask[listIndex]) { listMask[listIndex] = true; listCount++ }
                    }
                }
            }
            val listIds = IntArray(listCount)
            var listCursor = 0
            for (i in listMask.indices) if (listMask[i]) listIds[listCursor++] = i
            // Captures the mask; callers must pass indices in 0 until nodeCount, because unlike
            // isMasked there is no range check.
            val predicate: (Int) -> Boolean = { index -> mask[index].toInt() == 1 }
            // Bounds stay null when no id matched, so the infinite sentinels never leak out.
            val glowBounds = if (nodeCursor > 0) {
                floatArrayOf(boundsMinX, boundsMinY, boundsMaxX, boundsMaxY)
            } else null
            // isActive is true even when nothing matched; nodeIndices are trimmed to the matched
            // count.
            return FlowFieldSelection(true, mask, nodeIndices.copyOf(nodeCursor), listIds, listMask, predicate, bounds = glowBounds)
        }

        private fun selectByIds(layout: FlowFieldLayout, ids: Set<String>): FlowFieldSelection {
            val nodeIndices = IntArray(layout.nodeCount)
            var count = 0
            for (index in 0 until layout.nodeCount) {
                if (layout.nodeIds[index] in ids) nodeIndices[count++] = index
            }
            return FlowFieldSelection(
                isActive = false,
                mask = ByteArray(0),
                nodeIndices = IntArray(0),
                listIds = IntArray(0),
                listMask = null,
                predicate = null,
                glowNodes = nodeIndices.copyOf(count)
            )
        }
    }
}
