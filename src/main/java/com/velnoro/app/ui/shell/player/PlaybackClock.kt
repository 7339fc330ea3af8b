package com.velnoro.app.ui.shell.player

internal class PlaybackClock(initialMillis: Long = 0L) {
    var position: Long = initialMillis
        private set

    private var lastSample: Long? = null
    private var anchor = initialMillis
    private var firstSample: Long? = null
    private var limit = Long.MAX_VALUE

    // Re-anchors the clock on a new sample; a repeated sample keeps small backward steps from showing.
    fun onSample(now: Long, sample: Long) {
        val repeated = lastSample == sample
        lastSample = sample
        anchor = now
        firstSample = null
        // The cap is the sample when positive, and never more than 2 seconds past now; a zero or
        // negative sample leaves only the 2-second cap.
        limit = minOf(sample.takeIf { it > 0L } ?: Long.MAX_VALUE, now + 2_000L)
        position = if (repeated) clampPosition(now) else now
    }

    // Advances from the anchor by the time since the first tick, capped at the limit.
    fun onTick(now: Long) {
        // The first tick after a sample fixes the base, so that tick adds nothing and later ticks
        // add the time elapsed since it.
        val base = firstSample ?: now.also { firstSample = it }
        position = clampPosition((anchor + (now - base)).coerceAtMost(limit))
    }

    /**
     * Holds the position when the target is 1 to 500 ms behind it. From 10_000, a target of 9_800
     * stays at 10_000, while 9_400 moves back.
     */
    private fun clampPosition(target: Long): Long {
        val behind = position - target
        return if (behind in 1L until 501L) position else target
    }

    companion object
}
