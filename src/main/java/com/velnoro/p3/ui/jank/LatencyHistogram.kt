/*
 * Buckets values into 0.1-wide slots and answers count, threshold and percentile queries from
 * those buckets, so every answer is quantized to a tenth. toJson reports p50, p95, p99 and the
 * exact maximum, each rounded to one decimal.
 */
package com.velnoro.p3.ui.jank

import kotlin.math.roundToInt

class LatencyHistogram {
    // One bucket per tenth of a unit; larger values land in the last bucket.
    private val buckets = IntArray(20001)
    private var count = 0
    private var max = 0.0

    fun record(ms: Double) {
        // Rounds to the nearest tenth, so 3.46 goes to index 35, and negatives go to bucket 0.
        val idx = (ms * 10).roundToInt().coerceIn(0, buckets.lastIndex)
        buckets[idx]++
        count++
        if (ms > max) max = ms
    }

    fun getCount(): Int = count

    fun countAbove(threshold: Double): Int {
        // Starts one bucket past the threshold's own bucket, so values that round to the threshold
        // are not counted.
        val start = ((threshold * 10).roundToInt() + 1).coerceAtLeast(0)
        if (start > buckets.lastIndex) return 0
        var n = 0
        for (i in start..buckets.lastIndex) n += buckets[i]
        return n
    }

    fun percentile(p: Double): Double {
        if (count == 0) return 0.0
        // Rank of the wanted sample, at least 1: p = 0.95 with 40 samples gives rank 38.
        val target = (p * count).toInt().coerceIn(1, count)
        var acc = 0
        for (i in buckets.indices) {
            acc += buckets[i]
            if (acc >= target) return i / 10.0
        }
        return 2000.0
    }

    fun toJson(): String =
        "{\"p50\":${fmt(percentile(0.5))},\"p95\":${fmt(percentile(0.95))}" +
            ",\"p99\":${fmt(percentile(0.99))},\"max\":${fmt(max)}}"

    private fun fmt(v: Double): String = ((v * 10).roundToInt() / 10.0).toString()
}
