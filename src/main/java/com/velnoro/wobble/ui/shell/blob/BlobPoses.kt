package com.velnoro.wobble.ui.shell.blob

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.sin

/*
 * Each function maps an animation time `t` to the [BlobPose] for that moment.
 * They read top-to-bottom and carry only the keyframe maths.
 */

/**
 * Turns a squash amount into (scaleX, scaleY): scaleY is `1 - squash`, kept at
 * 0.35 or above, and scaleX is derived from it.
 */
private fun squashScales(squash: Float): Pair<Float, Float> {
    // Squash values above 0.65 all clamp to the same floor, so 0.7 gives a scaleY of 0.35, not
    // 0.3. A negative squash stretches the body instead: -0.045 gives a scaleY of 1.045.
    val scaleY = (1f - squash).coerceAtLeast(0.35f)
    return invSqrt(scaleY) to scaleY
}

/** Resting idle breath with a slow sway. */
private fun idle(t: Float): BlobPose {
    val wave = shapedWave(t / 4f, 0.35f)
    val (stretch, squash) = squashScales(-0.045f * wave)
    return BlobPose(
        translateX = 0f,
        translateY = -0.018f * wave,
        scaleX = stretch,
        scaleY = squash,
        rotationDegrees = 1.6f * sin(t / 8f * 6.2831855f),
        pivotY = 0.80f,
        eyeOffsetX = 0f,
        eyeOffsetY = -0.010f * wave,
        eyeSquint = 0f,
        groundedness = 1f,
        rippleAmount = 0.35f,
        ripplePhase = t * 0.10f,
    )
}

/** Eager hop: the body leans side to side while a damped bounce squashes it. */
private fun hop(t: Float): BlobPose {
    val lean = shapedWave(t / 4f, 0.55f)
    val arc = dampedBounce(t = t, frequency = 0.4f, decay = 0.34f)
    val (stretch, squash) = squashScales(0.13f * arc)
    return BlobPose(
        translateX = 0.20f * lean,
        translateY = 0.025f * arc,
        scaleX = stretch,
        scaleY = squash,
        rotationDegrees = 9f * lean,
        shearX = 0.15f * lean,
        pivotY = 0.82f,
        eyeOffsetX = 0.13f * lean,
        eyeOffsetY = 0f,
        eyeSquint = 0.20f * arc.coerceAtLeast(0f),
        groundedness = 1f,
        rippleAmount = 0.5f,
        ripplePhase = t * 0.18f,
    )
}

/** Playful bounce that tips side to side. */
private fun bounce(t: Float): BlobPose {
    val lean = shapedWave(t / 4f, 0.72f)
    val arc = dampedBounce(t = t, frequency = 0.34f)
    val (stretch, bodyScale) = squashScales(0.11f * arc)
    return BlobPose(
        translateX = 0.09f * lean,
        translateY = 0.025f * abs(lean) + 0.02f * arc,
        scaleX = stretch,
        scaleY = bodyScale,
        rotationDegrees = 22f * lean,
        shearX = 0.08f * lean,
        pivotY = 0.95f,
        eyeOffsetX = 0.15f * lean,
        eyeOffsetY = -0.04f * abs(lean),
        eyeSquint = 0f,
        groundedness = 1f,
        rippleAmount = 0.6f,
        ripplePhase = t * 0.16f,
    )
}

/**
 * Waddle that tips to one side per cycle and flips sign from one cycle to the
 * next (`±1`), lifting off the ground while it tips.
 */
private fun waddle(t: Float): BlobPose {
    // floor keeps negative times on the right cycle. Kotlin's mod is never negative, so cycle -1
    // gives side -1, the same as cycle 1 (t from 4 to 8).
    val cycle = floor(t / 4f).toInt()
    val side = if (cycle.mod(2) == 0) 1f else -1f

    val slosh = dampedBounce(t = t, frequency = 0.55f, decay = 0.36f, pause = 0.05f)
    // lean and tip split slosh by its sign, so at most one is non-zero at a time. Squint uses the
    // squash half, and the sideways lift uses the stretch half.
    val lean = slosh.coerceAtLeast(0f)
    val tip = (-slosh).coerceAtLeast(0f)

    val (stretch, bodyScale) = squashScales(0.26f * slosh)
    return BlobPose(
        translateX = 0.11f * side * tip,
        translateY = -0.16f * tip,
        scaleX = stretch,
        scaleY = bodyScale,
        rotationDegrees = 8f * side * tip,
        shearX = 0.38f * side * tip,
        pivotY = 0.90f,
        eyeOffsetX = 0.14f * side * tip,
        eyeOffsetY = -0.09f * tip,
        eyeSquint = 0.6f * lean,
        groundedness = 1f - 0.5f * tip,
        rippleAmount = 0.7f,
        ripplePhase = t * 0.22f,
    )
}

/** Tilt with a pulsed lift off the ground. */
private fun tilt(t: Float): BlobPose {
    val wave = dampedBounce(t = t, frequency = 0.30f, decay = 0.30f)
    val ahead = pulse(t, 0.4f)
    val arc = easeOutBack(t / 4f)
    // The pulse term enters with a minus sign, so the body stretches while it is lifted and
    // squashes only on the positive part of the bounce.
    val (stretch, squash) = squashScales(0.22f * wave.coerceAtLeast(0f) - 0.11f * ahead)
    return BlobPose(
        translateX = 0.06f * arc,
        translateY = -0.32f * ahead,
        scaleX = stretch,
        scaleY = squash,
        rotationDegrees = 4f * arc,
        shearX = 0.07f * arc,
        pivotY = 0.88f,
        eyeOffsetX = 0.07f * arc,
        eyeOffsetY = -0.07f * ahead,
        eyeSquint = 0.35f * wave.coerceAtLeast(0f),
        groundedness = 1f - 0.6f * ahead,
        rippleAmount = 0.8f,
        ripplePhase = t * 0.26f,
    )
}

/**
 * Jump-and-land cycle with squash-and-stretch: crouch, take off, rise and
 * stretch, land with a squash, then settle with a decaying wobble.
 */
private fun squish(t: Float): BlobPose {
    // These are vals, so every branch below must assign both exactly once or the code won't
    // compile.
    val restY: Float        // height lifted off the ground
    val squash: Float
    var lid = 0f

    // Position within the current cycle, one cycle every 2 time units
    val phase = fraction(t / 2f)
    // Segments are crouch to 0.2, take-off to 0.28, flight to 0.78, landing to 0.86, then settle.
    // Squash hits 0.66 at 0.13 and holds there until 0.2.
    if (phase < 0.2f) {
        squash = lerp(1f, 0.66f, smoothStep(inverseLerp(phase, 0f, 0.13f)))
        restY = 0f
    } else if (phase < 0.28f) {
        val progress = inverseLerp(phase, 0.2f, 0.28f)
        // Each segment starts at the value the one before ended on: 0.66, 1.34, 1.02, 1.28 and
        // back to 0.66, so squash has no jumps at the boundaries.
        squash = lerp(0.66f, 1.34f, easeOutCubic(progress))
        restY = lerp(0f, 0.06f, progress)
    } else if (phase < 0.78f) {
        val progress = inverseLerp(phase, 0.28f, 0.78f)
        // Flight height is 0.06 plus up to 0.42, which is why airborne below divides by 0.48.
        restY = 0.06f + 0.42f * pulse(progress, 0.2f)
        squash = if (progress < 0.45f) {
            lerp(1.34f, 1.02f, easeOutCubic(progress / 0.45f))
        } else {
            lerp(1.02f, 1.28f, cube((progress - 0.45f) / 0.55f))
        }
    } else if (phase < 0.86f) {
        val progress = inverseLerp(phase, 0.78f, 0.86f)
        restY = lerp(0.06f, 0f, progress)
        squash = lerp(1.28f, 0.66f, cube(progress))
        lid = 0.85f * progress
    } else {
        val progress = inverseLerp(phase, 0.86f, 1f)
        restY = 0f
        // At progress 0 this gives 1 - 0.34 = 0.66, matching the landing squash. The (1 -
        // progress) factor forces exactly 1 at the end of the cycle, so the next crouch starts
        // from neutral.
        squash = 1f - 0.34f * cos(7.225663f * progress) * exp(-2.2f * progress) * (1f - progress)
        // The lid picks up at 0.85 where landing left it, and reopens fully by the end of the
        // cycle.
        lid = 0.85f * (1f - progress)
    }

    // The coerce keeps groundedness and ripple in range, since the lift may differ from 0.48.
    val airborne = (restY / 0.48f).coerceIn(0f, 1f)
    return BlobPose(
        translateX = 0.03f * easeOutBack(t / 8f),
        translateY = -restY,
        scaleX = invSqrt(squash),
        scaleY = squash,
        rotationDegrees = 4f * easeOutBack(t / 8f) * airborne,
        pivotY = 0.95f,
        eyeOffsetY = -0.05f * airborne,
        eyeSquint = lid,
        groundedness = 1f - airborne,
        rippleAmount = 0.5f + 0.6f * airborne,
        ripplePhase = t * 0.30f,
    )
}

/** Slow breath with a gentle sway and a lively surface ripple. */
private fun sleep(t: Float): BlobPose {
    val breathe = 0.07f * dampedBounce(t = t, frequency = 0.15f, decay = 0.26f).coerceAtLeast(0f)
    val (stretch, major) = squashScales(breathe)
    return BlobPose(
        translateX = 0f,
        translateY = -0.02f * easeInOutCos(t / 2f),
        scaleX = stretch,
        scaleY = major,
        rotationDegrees = 2f * easeOutBack(t / 8f),
        pivotY = 0.85f,
        eyeOffsetX = 0.03f * easeOutBack(t / 8f),
        eyeOffsetY = 0f,
        eyeSquint = 0f,
        groundedness = 1f,
        rippleAmount = 3.2f,
        ripplePhase = t * 1.05f,
    )
}

/** Rapid left–right body wag. */
private fun wiggle(t: Float): BlobPose {
    val speed = 2f
    // A speed of 2 gives two full side-to-side cycles per time unit. The 0.6 and 1.2 radian
    // offsets on rotation and shear make them trail the translation.
    val phase = speed * t * 6.2831855f
    val fade = dampedBounce(t = t, frequency = 0.20f, decay = 0.22f).coerceAtLeast(0f)
    val (stretch, squash) = squashScales(0.15f * fade)
    return BlobPose(
        translateX = 0.075f * sin(phase),
        translateY = 0f,
        scaleX = stretch,
        scaleY = squash,
        rotationDegrees = 6.5f * sin(phase + 0.6f),
        shearX = 0.12f * sin(phase + 1.2f),
        pivotY = 0.88f,
        eyeOffsetX = 0.08f * sin(phase),
        eyeOffsetY = 0f,
        eyeSquint = 0.25f * fade,
        groundedness = 1f,
        rippleAmount = 1.4f,
        ripplePhase = t * 0.7f,
    )
}

/**
 * The blob's dance moves, each the pose function above it plays; [poseAt] gives the pose at a
 * beat position (the animator's drum, in beats).
 */
enum class BlobDanceMove(private val keyframes: (Float) -> BlobPose) {
    Breathe(::idle),
    Hop(::hop),
    Bounce(::bounce),
    Waddle(::waddle),
    Tilt(::tilt),
    Squish(::squish),
    Sleep(::sleep),
    Wiggle(::wiggle),
    ;

    internal fun poseAt(beat: Float): BlobPose = keyframes(beat)
}
