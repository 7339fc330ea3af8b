package com.velnoro.p3.ui.shell.branding.sauceboss

import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.round
import kotlin.math.sin

private fun lerp(a: Float, b: Float, t: Float) = a + (b - a) * t

private fun fract(x: Float): Float = x - floor(x)

/** Clamped smoothstep, so eases settle cleanly at each hold. */
private fun smoothstep(t: Float): Float {
    // Clamping first keeps t outside 0..1 from overshooting, so each segment ends exactly on its
    // target.
    val c = t.coerceIn(0f, 1f)
    return c * c * (3f - 2f * c)
}

/** Falls back to the default name when [name] is null or blank. */
fun sauceBossDisplayName(name: String?): String = name?.takeIf { it.isNotBlank() } ?: "SAUCE BOSS"

/** [sauceBossDisplayName] of this name, as the subscription page reads it. */
fun String?.orDefaultName(): String = sauceBossDisplayName(this)

/** Trims [name], turns runs of `-`/`_` into spaces and upper-cases it. */
fun normalizeName(name: String): String =
    name.trim().replace(Regex("[-_]+"), " ").uppercase()

/** Folds the rotation onto the front half-turn, -90°..90°. */
fun foldAngle(angle: Float): Float {
    // Adding 360 before the second mod turns negative remainders positive, e.g. -30 becomes 330.
    val a = ((angle % 360f) + 360f) % 360f // 0..360
    return when {
        a <= 90f -> a
        // 300° becomes -60°, so the front half is signed around 0.
        a >= 270f -> a - 360f
        else -> 180f - a // back half mirrors onto the front
    }
}

/** Snaps [rotation] to the nearest half-turn, pushed one more half-turn in
 *  the direction of a fast spin (|[velocity]| > 400). */
fun wrapHalfTurn(rotation: Float, velocity: Float): Float {
    // round gives the nearest multiple, e.g. 170 becomes 180.
    val wrapped = round(rotation / 180f) * 180f
    return when {
        // A fast forward spin that landed at or behind the rotation moves on a half-turn, e.g. 100
        // at velocity 500 rounds to 180 and stays 180, but 190 rounds to 180 and gives 360.
        velocity > 400f && wrapped <= rotation -> wrapped + 180f
        velocity < -400f && wrapped >= rotation -> wrapped - 180f
        else -> wrapped
    }
}

/** Pose of the card at [time] in the 8-beat idle loop: Y-axis flips with a
 *  small wobble, no X-axis whip. */
fun poseAt(time: Float): SauceBossCardPose {
    // x is the position in the 8-beat loop; negative time also maps into 0..8.
    val x = fract(time / 8f) * 8f
    val flip = when {
        x < 0.42f -> lerp(0f, -22f, smoothstep(x / 0.42f))
        x < 0.90f -> lerp(-22f, 24f, smoothstep((x - 0.42f) / 0.48f))
        x < 1.28f -> lerp(24f, -12f, smoothstep((x - 0.90f) / 0.38f))
        x < 1.55f -> lerp(-12f, 0f, smoothstep((x - 1.28f) / 0.27f))
        x < 2.45f -> lerp(0f, 180f, smoothstep((x - 1.55f) / 0.90f))
        x < 3.70f -> 180f
        // The loop ends on 360, which looks the same as the 0 at x ≥ 4.60, so there is no jump.
        x < 4.60f -> lerp(180f, 360f, smoothstep((x - 3.70f) / 0.90f))
        else -> 0f
    }
    // Micro-wobble only during the opening rock, before the first flip.
    val wobble = if (x < 1.55f) 1f else 0f
    // Shine follows the folded angle so that the back half mirrors the front.
    val face = foldAngle(flip)
    return SauceBossCardPose(
        rotationY = flip,
        rotationX = 5f * sin(x * 4.2f) * wobble,
        rotationZ = 6f * sin(x * 5.1f) * wobble,
        shineCenter = (0.5f - (face / 90f) * 0.5f).coerceIn(0f, 1f),
        shineStrength = (abs(face) / 50f).coerceIn(0.22f, 1f),
    )
}

/** The whip: displayed fold (Y, half-turn) plus signed X whip. */
fun poseWith(rotationY: Float, rotationX: Float, rotationZ: Float = 0f): SauceBossCardPose {
    val face = foldAngle(rotationY)
    return SauceBossCardPose(
        rotationY = rotationY,
        rotationX = rotationX,
        rotationZ = rotationZ,
        shineCenter = (0.5f - (face / 90f) * 0.5f - rotationX / 180f).coerceIn(0f, 1f),
        shineStrength = ((abs(face) + abs(rotationX)) / 50f).coerceIn(0.22f, 1f),
    )
}

/**
 * Built once at load; a flip of 0 gives shineCenter 0.5 and strength 0.22.
 */
private val idlePose = poseAt(0f)

fun getIdlePose() = idlePose
