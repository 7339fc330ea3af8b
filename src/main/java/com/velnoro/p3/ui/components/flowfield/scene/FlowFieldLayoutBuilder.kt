/*
 * Turns a flow-field artifact and its renderer data into one FlowFieldLayout of parallel primitive
 * arrays. build numbers the tracks and then the orphans as node indices. It joins each node to its
 * list ids and artwork by node id. From that membership it derives, in order, the list CSR, the
 * six rank buckets with their counting-sort partition, the bounds and the spatial grid, since each
 * step reads arrays made by the one before. With no tracks or orphans, the layout is built from
 * anchors alone.
 */
package com.velnoro.p3.ui.components.flowfield.scene

import com.velnoro.p3.domain.graph.flowfield.FlowFieldArtifact
import com.velnoro.p3.domain.graph.flowfield.FlowFieldRendererData
import kotlin.math.floor
import kotlin.math.max

/**
 * Builds an immutable FlowFieldLayout from an artifact + presentation data:
 * position lookup, membership CSR, bucket CSR, bounds and spatial grid.
 */
object FlowFieldLayoutBuilder {

    /**
     * Node indices are assigned here and every later array is indexed by them, so the
     * track-then-orphan order fixes which index each id gets.
     */
    fun build(artifact: FlowFieldArtifact, data: FlowFieldRendererData, timestamp: Long): FlowFieldLayout {
        val nodeCount = artifact.tracks.size + artifact.orphans.size
        if (nodeCount == 0) return buildFromAnchors(artifact, timestamp)

        val nodeIds = Array(nodeCount) { "" }
        val xs = FloatArray(nodeCount)
        val ys = FloatArray(nodeCount)
        var cursor = 0
        for (track in artifact.tracks) {
            nodeIds[cursor] = track.id
            xs[cursor] = track.x.toFloat()
            ys[cursor] = track.y.toFloat()
            cursor++
        }
        for (orphan in artifact.orphans) {
            nodeIds[cursor] = orphan.id
            xs[cursor] = orphan.x.toFloat()
            ys[cursor] = orphan.y.toFloat()
            cursor++
        }

        // With a repeated id, put overwrites, so that id maps to its last index.
        val indexById = HashMap<String, Int>(nodeCount).apply {
            for (i in 0 until nodeCount) put(nodeIds[i], i)
        }

        // index list membership + artwork from the presentation model.
        val listIdsByTrack = HashMap<String, List<String>>(data.tracks.size)
        val artworkByTrack = HashMap<String, String>(data.tracks.size)
        // Null or blank artwork is left out of the map, so those nodes get null in artworks.
        for (track in data.tracks) {
            listIdsByTrack[track.id] = track.listIds
            track.artwork
                ?.takeIf { it.isNotBlank() }
                ?.let { artworkByTrack[track.id] = it }
        }
        val listNameById = HashMap<String, String>(data.lists.size).apply {
            for (list in data.lists) put(list.id, list.name)
        }
        // Nodes whose id has no entry in data.tracks get null artwork here and, below, an empty
        // membership row; this includes orphans unless they are listed there.
        val artworks = Array(nodeCount) { artworkByTrack[nodeIds[it]] }

        // Membership CSR with deterministic list indexing (first-encounter order).
        val listIdList = ArrayList<String>()
        val listIndexById = HashMap<String, Int>()
        // rowOffsets is a prefix sum of membership counts: counts 2, 0, 3 give 0, 2, 2, 5, and
        // node i's list indices sit in listMembers from rowOffsets[i] up to rowOffsets[i+1].
        val rowOffsets = IntArray(nodeCount + 1)
        for (i in 0 until nodeCount) {
            rowOffsets[i + 1] = rowOffsets[i] + (listIdsByTrack[nodeIds[i]]?.size ?: 0)
        }
        val listMembers = IntArray(rowOffsets[nodeCount])
        var memberCursor = 0
        for (i in 0 until nodeCount) {
            listIdsByTrack[nodeIds[i]]?.forEach { listId ->
                val index = listIndexById.getOrPut(listId) {
                    listIdList.add(listId)
                    listIdList.size - 1
                }
                listMembers[memberCursor++] = index
            }
        }
        val listIds = listIdList.toTypedArray()
        // A list id missing from data.lists uses the id itself as its name.
        val listNames = Array(listIds.size) { listNameById[listIds[it]] ?: listIds[it] }

        // Buckets must come after the CSR, because they rank nodes by their row lengths.
        val buckets = computeBuckets(nodeCount, rowOffsets)
        val (bucketStarts, bucketNodes) = partitionByBucket(nodeCount, buckets)
        val bounds = computeBounds(xs, ys, nodeCount, artifact)
        val anchorXs = FloatArray(artifact.anchors.size) { artifact.anchors[it].x.toFloat() }
        val anchorYs = FloatArray(artifact.anchors.size) { artifact.anchors[it].y.toFloat() }
        // The grid receives the bounds that include anchors, but only node coordinates.
        val grid = SpatialGrid.build(xs, ys, bounds, nodeCount)

        return FlowFieldLayout(
            nodeCount = nodeCount,
            nodeIds = nodeIds,
            indexById = indexById,
            xs = xs, ys = ys, buckets = buckets,
            rowOffsets = rowOffsets, listMembers = listMembers,
            listIds = listIds, listNames = listNames, artworks = artworks,
            bucketStarts = bucketStarts, bucketNodes = bucketNodes,
            grid = grid, bounds = bounds,
            anchorXs = anchorXs, anchorYs = anchorYs, timestamp = timestamp
        )
    }

    /** Anchors without node positions are still a valid frame. */
    private fun buildFromAnchors(artifact: FlowFieldArtifact, timestamp: Long): FlowFieldLayout {
        // With neither nodes nor anchors, the empty layout's arrays are reused and only the
        // timestamp differs.
        if (artifact.anchors.isEmpty()) return FlowFieldLayout.empty().copyWithTimestamp(timestamp)
        val ax = FloatArray(artifact.anchors.size) { artifact.anchors[it].x.toFloat() }
        val ay = FloatArray(artifact.anchors.size) { artifact.anchors[it].y.toFloat() }
        var minX = Float.POSITIVE_INFINITY; var minY = Float.POSITIVE_INFINITY
        var maxX = Float.NEGATIVE_INFINITY; var maxY = Float.NEGATIVE_INFINITY
        for (i in ax.indices) {
            if (ax[i] < minX) minX = ax[i]; if (ax[i] > maxX) maxX = ax[i]
            if (ay[i] < minY) minY = ay[i]; if (ay[i] > maxY) maxY = ay[i]
        }
        return FlowFieldLayout(
            nodeCount = 0, nodeIds = emptyArray(), indexById = emptyMap(),
            xs = FloatArray(0), ys = FloatArray(0), buckets = ByteArray(0),
            rowOffsets = IntArray(1), listMembers = IntArray(0),
            listIds = emptyArray(), listNames = emptyArray(), artworks = emptyArray(),
            bucketStarts = IntArray(7), bucketNodes = IntArray(0),
            grid = SpatialGrid.EMPTY, bounds = floatArrayOf(minX, minY, maxX, maxY),
            anchorXs = ax, anchorYs = ay, timestamp = timestamp
        )
    }

    /**
     * Passes the same array and map references on, so the result shares all its data with the
     * receiver.
     */
    private fun FlowFieldLayout.copyWithTimestamp(timestamp: Long): FlowFieldLayout =
        FlowFieldLayout(
            nodeCount, nodeIds, indexById, xs, ys, buckets, rowOffsets, listMembers,
            listIds, listNames, artworks, bucketStarts, bucketNodes, grid, bounds,
            anchorXs, anchorYs, timestamp
        )

    /**
     * 6-level membership buckets by rank; equal membership counts share the
     * rank of their first occurrence in sorted order.
     */
    private fun computeBuckets(nodeCount: Int, rowOffsets: IntArray): ByteArray {
        val levels = 6
        val counts = IntArray(nodeCount) { rowOffsets[it + 1] - rowOffsets[it] }
        val sorted = counts.copyOf().also { it.sort() }
        // Ranks run from 0 to 1 over sorted positions; max keeps a single node from dividing by
        // zero and gives it rank 0.
        val maxIndex = max(1, nodeCount - 1).toFloat()
        val rankByCount = HashMap<Int, Float>().apply {
            for (i in sorted.indices) {
                // Only the first sorted position of each count is stored, so ties take the lowest
                // rank. Example: counts 0, 2, 2, 1, 3 sort to 0, 1, 2, 2, 3 with maxIndex 4,
                // giving ranks 0, 0.25, 0.5 and 1 for counts 0, 1, 2 and 3.
                if (!containsKey(sorted[i])) put(sorted[i], i / maxIndex)
            }
        }
        val buckets = ByteArray(nodeCount)
        for (i in 0 until nodeCount) {
            val rank = rankByCount[counts[i]] ?: 0f
            // Continuing the example, the levels are 0, 1, 3 and floor(6) = 6 capped to 5, so a
            // count at rank 1 lands in level 5.
            val level = floor((rank * levels).toDouble()).toInt().coerceAtMost(levels - 1)
            buckets[i] = level.toByte()
        }
        return buckets
    }

    /** Counting-sort partition: CSR of node indices per bucket level. */
    private fun partitionByBucket(nodeCount: Int, buckets: ByteArray): Pair<IntArray, IntArray> {
        val levels = 6
        val starts = IntArray(levels + 1)
        // Each count lands one slot up, so the prefix sum that follows turns starts into the first
        // position of each level. Buckets 0, 1, 3, 3, 5 give starts 0, 1, 2, 2, 4, 4, 5.
        for (i in 0 until nodeCount) starts[buckets[i] + 1]++
        for (level in 0 until levels) starts[level + 1] += starts[level]
        // A separate cursor leaves starts intact; nodes fill their level in ascending index order.
        val cursor = starts.copyOf()
        val nodes = IntArray(nodeCount)
        for (i in 0 until nodeCount) {
            val level = buckets[i].toInt()
            nodes[cursor[level]++] = i
        }
        return starts to nodes
    }

    private fun computeBounds(
        xs: FloatArray, ys: FloatArray, nodeCount: Int, artifact: FlowFieldArtifact
    ): FloatArray {
        // build calls this only when nodeCount is above zero, so at least one node coordinate
        // replaces the infinite seeds.
        var minX = Float.POSITIVE_INFINITY; var minY = Float.POSITIVE_INFINITY
        var maxX = Float.NEGATIVE_INFINITY; var maxY = Float.NEGATIVE_INFINITY
        for (i in 0 until nodeCount) {
            val x = xs[i]; val y = ys[i]
            if (x < minX) minX = x; if (x > maxX) maxX = x
            if (y < minY) minY = y; if (y > maxY) maxY = y
        }
        // Anchors are included in the bounds.
        artifact.anchors.forEach { anchor ->
            val x = anchor.x.toFloat(); val y = anchor.y.toFloat()
            if (x < minX) minX = x; if (x > maxX) maxX = x
            if (y < minY) minY = y; if (y > maxY) maxY = y
        }
        return floatArrayOf(minX, minY, maxX, maxY)
    }
}
