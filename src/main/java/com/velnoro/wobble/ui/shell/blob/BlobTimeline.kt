package com.velnoro.wobble.ui.shell.blob

import kotlin.math.floor

/**
 * Pure model of the dance choreography timeline.
 *
 * A time value is converted to a beat position, the tier is derived from BPM, and
 * the index of the current 32-beat phrase selects a move.
 */
class BlobTimeline(private val seed: Int = SEED) {

    data class Timeline internal constructor(
        val seconds: Float,
        val beat: Float,
        val tier: BlobDanceTier,
        val cycle: Int,
        val move: BlobDanceMove,
    )

    private val moveCache = mutableMapOf<Pair<BlobDanceTier, Int>, BlobDanceMove>()

    /**
     * Returns the current frame's dance timeline.
     *
     * [nowNanos] is wrapped every 4096 s so the float time keeps its resolution.
     */
    fun timelineAt(bpm: Float, nowNanos: Long): Timeline {
        /**
         * A float near 4096 s still resolves about 0.0005 s; at each wrap seconds, beat and cycle
         * restart from 0.
         */
        val seconds = ((nowNanos % WRAP_NANOS) / 1_000_000_000.0).toFloat()
        val beat = seconds * (bpm / 60f)
        val tier = tierForSpeed(bpm)

        /**
         * At 120 BPM a phrase lasts 16 s, so 40 s is beat 80 and cycle 2; a negative beat floors
         * to a negative cycle.
         */
        val cycle = floor(beat / PHRASE_BEATS).toInt()
        return Timeline(seconds, beat, tier, cycle, moveFor(tier, cycle))
    }

    /**
     * Builds the phrase plan deterministically from cycle 0 and memoizes every move,
     * since each pick depends on the previous move.
     */
    fun moveFor(tier: BlobDanceTier, cycle: Int): BlobDanceMove {
        moveCache[tier to cycle]?.let { return it }
        var prior: BlobDanceMove? = null
        // For a negative cycle this range is empty and prior stays null.
        for (c in 0..cycle) {
            val key = tier to c
            prior = moveCache[key]
                ?: pickMove(tier, prior, hash(c, seed)).also {
                    moveCache[key] = it
                }
        }
        // Starting-move contract for an out-of-range negative cycle.
        return prior ?: pickMove(tier, null, hash(cycle, seed))
            .also { moveCache[tier to cycle] = it }
    }

    private companion object {
        const val SEED = 0x5EED
        const val WRAP_NANOS = 4_096L * 1_000_000_000L

        /** Beats per phrase; the move can change at each phrase boundary. */
        const val PHRASE_BEATS = 32f
    }
}
