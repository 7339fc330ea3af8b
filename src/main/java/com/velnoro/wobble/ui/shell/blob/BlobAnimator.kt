package com.velnoro.wobble.ui.shell.blob

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.math.floor
import kotlin.random.Random

/**
 * Time state for one blob instance. Owns the per-frame inputs and exposes
 * the **prebuilt** [pose] the renderer modifiers read each draw.
 */
internal class BlobAnimator(private val seed: Int) {
    private var bpm = 110f
    private var isDancing = false
    private var isEngaged = false
    private var isBeatSync = true
    private var forcedMove: BlobDanceMove? = null
    private var responseMode = BlobResponseMode.Keyframed
    private var poseSource: BlobTimeline? = null
    private val blink = BlobBlinkScheduler(Random(seed))
    private val spring = BlobSpring()

    private var phase = 0f
    private var time = 0f
    private var intensity = 0f
    /**
     * Int.MIN_VALUE matches no real bar, so the first step always rolls a move.
     */
    private var beatIndex = Int.MIN_VALUE
    private var tier: BlobDanceTier? = null
    private var move = BlobDanceMove.Breathe

    // Written by [step] each frame and read by the renderer modifiers each
    // draw. It has to be Compose-observable state: a plain field read in a
    // Modifier.*.graphicsLayer {} lambda is not re-run when it changes, so
    // the blob would render frozen.
    var pose by mutableStateOf(BlobPoseDefaults.default)
        private set

    fun setBpm(value: Float) { bpm = value }
    fun setDancing(value: Boolean) { isDancing = value }
    fun setEngaged(value: Boolean) { isEngaged = value }
    fun setBeatSync(value: Boolean) { isBeatSync = value }
    fun setForcedMove(value: BlobDanceMove?) { forcedMove = value }
    fun setResponseMode(value: BlobResponseMode) { responseMode = value }
    fun setPoseSource(value: BlobTimeline?) { poseSource = value }

    /** Nothing left to compute — the blob is still and not held — so the
     *  host loop may stop driving frames. */
    val isSettled: Boolean get() = !isEngaged && intensity <= 0.001f

    /** Syncs the clock from [poseSource] when one is set, otherwise straight
     *  from the host frame clock. */
    fun syncTime(frameClockNanos: Long) {
        val sampled = poseSource?.timelineAt(bpm, frameClockNanos)
        if (sampled != null) {
            time = sampled.seconds
            phase = sampled.beat
            tier = sampled.tier
            beatIndex = sampled.cycle
            move = sampled.move
        } else {
            // Wrapping the nanos at 4096 s keeps the seconds small enough for Float to hold
            // frame-level precision; beyond that, sub-frame steps would be lost.
            time = ((frameClockNanos % 4_096_000_000_000L) / 1_000_000_000.0).toFloat()
            // At 120 bpm phase grows 2 beats per second, e.g. 10 s gives phase 20.
            phase = time * (bpm / 60f)
        }
    }

    /** Advance one frame and recompute [pose]. [dt] is clamped to 0..0.1 s. */
    fun step(dt: Float) {
        // Clamping stops a long stall or a negative delta from jumping the beat, blink or spring
        // in one frame.
        val clampedDt = dt.coerceIn(0f, 0.1f)
        val tierNow = tierForSpeed(bpm)

        // Clock always runs so off-beat breathes/gazes still vary. Phase
        // only follows the dancer when beat-sync is on.
        time += clampedDt
        blink.advance(clampedDt)
        // Engaging ramps intensity 0→1 in 0.42 s and release drops it in 0.22 s, so release is
        // faster.
        intensity = if (isEngaged) (intensity + clampedDt / 0.42f).coerceAtMost(1f)
        else (intensity - clampedDt / 0.22f).coerceAtLeast(0f)
        if (isBeatSync) phase += clampedDt * (bpm / 60f)
        applyTier(tierNow)

        // A forced move always wins; otherwise the picked move plays only
        // while dancing with beat sync on, else the blob breathes.
        val danceMove = forcedMove ?: if (isDancing && isBeatSync) move else BlobDanceMove.Breathe
        val amount = tierNow.currentSpeed
        val drum = phase * amount
        // At 120 bpm and speed 1, 0.055 × 2 = 0.11 beats.
        val lookSec = 0.055f * (bpm / 60f) * amount // 55 ms look-ahead, in beats
        val rawPose = danceMove.poseAt(drum)
        val curPose = when (responseMode) {
            BlobResponseMode.Simulated -> {
                // Keyframes still author the beat shape; the spring adds one
                // follow-through axis.
                spring.step(clampedDt, -rawPose.translateY)
                scaledPose(rawPose, spring)
            }
            else -> rawPose
        }
        // Sampled at drum minus the look-ahead, the same distance the comment above gives.
        val nextPose = danceMove.poseAt(drum - lookSec)

        pose = BlobFrame(
            pose = curPose,
            dropletPose = nextPose,
            move = danceMove,
            tier = tierNow,
            beat = drum,
            seconds = time,
            blink = blink.blink,
            showDroplets = tierNow.showsDrips && isDancing,
            presence = intensity,
            entryScale = easeOutBack(intensity, 1.4f).coerceAtLeast(0f),
        )
    }

    /**
     * Buckets [phase] into 32-beat bars and rerolls the move only when the
     * bar or the tier changes, so a move plays (and repeats) for the whole
     * bar. The previous move is passed along only while the tier holds.
     */
    private fun applyTier(next: BlobDanceTier) {
        val bar = floor(phase / BAR_BEATS).toInt()
        // Identity compare: a tier counts as changed only when it is a different instance.
        val tierChanged = tier !== next
        if (tierChanged || bar != beatIndex) {
            beatIndex = bar
            tier = next
            // A new tier drops the previous move, so the picker is not held to one from the old
            // tier.
            val previous = if (tierChanged) null else move
            // Hashing bar with seed gives the same pick for a bar each time, and different blobs
            // can differ.
            move = pickMove(next, previous, hash(bar, seed))

        }
    }

    private companion object {
        /** Beats per bar; the move is rerolled at most once per bar. */
        const val BAR_BEATS = 32f
    }
}
