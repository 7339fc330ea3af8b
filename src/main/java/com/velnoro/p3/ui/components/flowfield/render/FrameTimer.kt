package com.velnoro.p3.ui.components.flowfield.render

/**
 * Frame-timing instrumentation for the render loop.
 *
 * Records frame interval samples in a fixed-size ring buffer.
 *
 * @param windowSize Ring buffer size. At 60 Hz, 240 samples = 4 seconds of
 *   history.
 */
class FrameTimer(
    private val windowSize: Int = 240,
    private val nanoTime: () -> Long = { 0L },
) {
    // Ring buffer for frame interval durations in nanoseconds.
    private val samples = LongArray(windowSize)

    private var head: Int = 0

    private var count: Int = 0

    // Timestamp taken by [start].
    private var startNanos: Long = 0L

    private var targetFps: Int = 0

    fun start() {
        startNanos = nanoTime()
    }

    fun stop() {
        // The interval runs from the last start call, so stop without a prior start measures from
        // zero.
        recordSample(nanoTime() - startNanos)
    }

    // Record the target FPS for this frame.
    fun setTargetFps(fps: Int) {
        targetFps = fps
    }

    // Writes one interval into the ring buffer, overwriting the oldest once full.
    private fun recordSample(elapsed: Long) {
        samples[head] = elapsed
        // Wraps at windowSize; with 240, after sample 239 head goes back to 0 and the oldest
        // sample is overwritten.
        head = (head + 1) % windowSize
        // count stops at windowSize, so it tells how many slots hold real samples.
        if (count < windowSize) count++
    }
}
