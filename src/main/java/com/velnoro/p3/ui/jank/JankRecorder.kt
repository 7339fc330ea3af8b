/*
 * Collects frame intervals and main-thread stall times into rolling histograms and, between
 * beginReport and finishReport, also into a labeled pending pair. drainInterval swaps out the
 * rolling pair, finishReport clears the pending one, and both render through toJson. Nothing is
 * locked, so calls are meant to come from one thread.
 */
package com.velnoro.p3.ui.jank

private class PendingReport(
    val label: String,
    val frames: LatencyHistogram,
    val stalls: LatencyHistogram,
)

class JankRecorder {
    private var frames = LatencyHistogram()
    private var stalls = LatencyHistogram()
    private var lastFrameNanos: Long? = null

    private var pending: PendingReport? = null

    fun onFrame(frameTimeNanos: Long) {
        val last = lastFrameNanos
        // The first frame after a reset only stores its time; frames at 0 and 16,700,000 ns then
        // give one 16.7 ms sample.
        if (last != null) {
            val frameMs = (frameTimeNanos - last) / 1_000_000.0
            frames.record(frameMs)
            // Mirrored only while a report is open.
            pending?.frames?.record(frameMs)
        }
        lastFrameNanos = frameTimeNanos
    }

    fun onStall(overshootMs: Double) {
        stalls.record(overshootMs)
        pending?.stalls?.record(overshootMs)
    }

    fun resetClock() {
        // Histograms already recorded are kept.
        lastFrameNanos = null
    }

    fun beginReport(label: String) {
        // Replaces any open report, dropping its samples.
        pending = PendingReport(label, LatencyHistogram(), LatencyHistogram())
    }

    /** Completes the scenario being recorded, if any, and resets for the next one. */
    fun finishReport(): String? {
        val pending = pending ?: return null
        val report = toJson(pending.label, pending.frames, pending.stalls)
        this.pending = null
        return report
    }

    /** Periodic flush for the rolling log; resets the interval histograms. */
    fun drainInterval(): String {
        // Leaves any pending report untouched.
        val report = toJson("interval", frames, stalls)
        frames = LatencyHistogram()
        stalls = LatencyHistogram()
        return report
    }

    fun toJson(
        label: String,
        frameHistogram: LatencyHistogram,
        stallHistogram: LatencyHistogram,
    ): String {
        // A 10 ms median gives a 15 ms janky threshold; a 4 ms median is raised to 8.33, giving
        // 12.5 ms.
        val baseline = frameHistogram.percentile(0.5).coerceAtLeast(8.33)
        return buildString {
            append("{\"label\":\"").append(label).append('"')
            append(",\"frames\":").append(frameHistogram.getCount())
            // Measured against the median frame time, floored at 8.33 ms.
            append(",\"jankyFrames\":").append(frameHistogram.countAbove(baseline * 1.5))
            append(",\"framesOver50ms\":").append(frameHistogram.countAbove(50.0))
            append(",\"frameMs\":").append(frameHistogram.toJson())
            // Stalls: how late each sampled tick ran on the UI thread.
            append(",\"stallSamples\":").append(stallHistogram.getCount())
            append(",\"stallsOver16ms\":").append(stallHistogram.countAbove(16.0))
            append(",\"stallsOver50ms\":").append(stallHistogram.countAbove(50.0))
            append(",\"stallsOver100ms\":").append(stallHistogram.countAbove(100.0))
            append(",\"stallMs\":").append(stallHistogram.toJson())
            append('}')
        }
    }

    private companion object
}
