package com.velnoro.p3.domain.graph.flowfield

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Lays the library out as a map. Each list gets an anchor, with room for its tracks around it;
 * lists that share tracks are pulled together and all lists push apart where their rooms overlap
 * (a force layout over the lists). A track sits at the mean of its lists' anchors, the smaller
 * lists weighing more, spread over its smallest list's room by a fixed offset from its id; tracks
 * in no list form a disc beside the map. The same input always gives the same map.
 */
object FlowFieldPlacement {
    /** About the distance between neighbouring tracks, in world units. */
    private const val SPACING = 0.1

    /** [tracks]: each track's id and the keys of its lists. */
    fun place(tracks: List<Pair<String, List<String>>>): FlowFieldArtifact {
        val listIndex = LinkedHashMap<String, Int>()
        val sizes = ArrayList<Int>()
        val memberships = tracks.map { (_, lists) ->
            lists.distinct().map { key ->
                listIndex.getOrPut(key) { sizes.add(0); sizes.size - 1 }.also { sizes[it]++ }
            }
        }
        val count = sizes.size
        val room = DoubleArray(count) { SPACING * sqrt(sizes[it].toDouble()) }
        val (ax, ay) = placeLists(count, room, sharedTracks(memberships), sizes)

        val placed = ArrayList<FlowFieldPoint>()
        val orphanIds = ArrayList<String>()
        tracks.forEachIndexed { t, (id, _) ->
            val lists = memberships[t]
            if (lists.isEmpty()) {
                orphanIds += id
                return@forEachIndexed
            }
            var x = 0.0
            var y = 0.0
            var weight = 0.0
            for (l in lists) {
                val w = 1.0 / sizes[l]
                x += ax[l] * w
                y += ay[l] * w
                weight += w
            }
            val smallest = lists.minBy { sizes[it] }
            val (dx, dy) = offset(id, room[smallest] * 0.9)
            placed += FlowFieldPoint(id, x / weight + dx, y / weight + dy)
        }

        var maxX = 0.0
        var minY = 0.0
        var maxY = 0.0
        if (placed.isNotEmpty()) {
            maxX = placed.maxOf { it.x }
            minY = placed.minOf { it.y }
            maxY = placed.maxOf { it.y }
        }
        val orphanRoom = SPACING * 0.7 * sqrt(orphanIds.size.toDouble())
        val centerX = if (placed.isEmpty()) 0.0 else maxX + orphanRoom + SPACING * 4
        val centerY = (minY + maxY) / 2
        val orphans = orphanIds.mapIndexed { i, id ->
            // A sunflower spiral: even spacing with no rings.
            val radius = SPACING * 0.7 * sqrt(i + 0.5)
            val angle = i * GOLDEN_ANGLE
            FlowFieldPoint(id, centerX + radius * cos(angle), centerY + radius * sin(angle))
        }
        val anchors = listIndex.map { (key, l) -> FlowFieldAnchor(key, ax[l], ay[l]) }
        return FlowFieldArtifact(placed, orphans, anchors)
    }

    /** For each pair of lists (lower index first) the tracks they share; a track in n lists counts 1/(n-1) to each pair. */
    private fun sharedTracks(memberships: List<List<Int>>): Map<Pair<Int, Int>, Double> {
        val shared = HashMap<Pair<Int, Int>, Double>()
        for (lists in memberships) {
            // A track in very many lists adds little to each pair; its first lists stand for it.
            val some = lists.take(16)
            if (some.size < 2) continue
            val share = 1.0 / (some.size - 1)
            for (i in some.indices) for (j in i + 1 until some.size) {
                val key = min(some[i], some[j]) to max(some[i], some[j])
                shared[key] = (shared[key] ?: 0.0) + share
            }
        }
        return shared
    }

    private fun placeLists(count: Int, room: DoubleArray, shared: Map<Pair<Int, Int>, Double>, sizes: List<Int>): Pair<DoubleArray, DoubleArray> {
        val x = DoubleArray(count)
        val y = DoubleArray(count)
        if (count == 0) return x to y
        // Start on a spiral, the biggest lists in the middle.
        val order = (0 until count).sortedByDescending { sizes[it] }
        val scale = room.average() * 2
        order.forEachIndexed { rank, l ->
            val radius = scale * sqrt(rank.toDouble())
            x[l] = radius * cos(rank * GOLDEN_ANGLE)
            y[l] = radius * sin(rank * GOLDEN_ANGLE)
        }
        val links = shared.map { (pair, tracks) -> Triple(pair.first, pair.second, tracks / min(sizes[pair.first], sizes[pair.second])) }
        val iterations = (30_000_000.0 / (count.toDouble() * count)).toInt().coerceIn(30, 300)
        val fx = DoubleArray(count)
        val fy = DoubleArray(count)
        for (step in 0 until iterations) {
            fx.fill(0.0)
            fy.fill(0.0)
            for (a in 0 until count) for (b in a + 1 until count) {
                val dx = x[b] - x[a]
                val dy = y[b] - y[a]
                val d = max(sqrt(dx * dx + dy * dy), 1e-6)
                val gap = (room[a] + room[b]) * 1.2
                if (d >= gap) continue
                // Overlapping rooms push apart; coincident lists part along a fixed direction.
                val push = (gap - d) / 2
                val ux = if (d > 1e-6) dx / d else cos(a + b.toDouble())
                val uy = if (d > 1e-6) dy / d else sin(a + b.toDouble())
                fx[a] -= ux * push; fy[a] -= uy * push
                fx[b] += ux * push; fy[b] += uy * push
            }
            for ((a, b, strength) in links) {
                val dx = x[b] - x[a]
                val dy = y[b] - y[a]
                val d = max(sqrt(dx * dx + dy * dy), 1e-6)
                // Lists that share most of their tracks want to touch.
                val pull = (d - (room[a] + room[b]) * (1.2 - strength)).coerceAtLeast(0.0) * strength * 0.5
                fx[a] += dx / d * pull; fy[a] += dy / d * pull
                fx[b] -= dx / d * pull; fy[b] -= dy / d * pull
            }
            val cool = 1.0 - step.toDouble() / iterations
            for (l in 0 until count) {
                // A weak pull to the middle keeps lists that share nothing from drifting off.
                fx[l] -= x[l] * 0.02
                fy[l] -= y[l] * 0.02
                val move = sqrt(fx[l] * fx[l] + fy[l] * fy[l])
                val limit = scale * cool + 1e-9
                val factor = if (move > limit) limit / move else 1.0
                x[l] += fx[l] * factor
                y[l] += fy[l] * factor
            }
        }
        return x to y
    }

    /** A point within [radius] of the origin, fixed by [id] and spread evenly over the disc. */
    private fun offset(id: String, radius: Double): Pair<Double, Double> {
        var h = id.hashCode().toLong() * -0x61c8864680b583ebL
        h = h xor (h ushr 29)
        val u = (h and 0xFFFFFFFL).toDouble() / 0x10000000L
        val v = ((h ushr 28) and 0xFFFFFFFL).toDouble() / 0x10000000L
        val r = radius * sqrt(u)
        return r * cos(2 * PI * v) to r * sin(2 * PI * v)
    }

    private val GOLDEN_ANGLE = PI * (3 - sqrt(5.0))
}
