/*
 * Stateless easing, wave and hashing helpers that keep no state between calls. Several clamp their
 * input to 0..1 or wrap it with fraction, so a phase may grow without bound.
 */
package com.velnoro.wobble.ui.shell.blob

import kotlin.math.*

// Pure easing and wave primitives. No side effects.

private const val TWO_PI = 6.2831855f

internal fun fraction(value: Float): Float = value - floor(value)

internal fun lerp(a: Float, b: Float, t: Float): Float = a + (b - a) * t

internal fun inverseLerp(value: Float, a: Float, b: Float): Float =
    ((value - a) / (b - a)).coerceIn(0f, 1f)

internal fun smoothStep(t: Float): Float {
    val x = t.coerceIn(0f, 1f)
    return x * x * (3f - 2f * x)
}

internal fun cube(value: Float): Float {
    val x = value.coerceIn(0f, 1f)
    return x * x * x
}

internal fun easeOutCubic(value: Float): Float {
    val x = 1f - value.coerceIn(0f, 1f)
    return 1f - x * x * x
}

internal fun easeOutBack(
    value: Float,
    overshoot: Float = 1.70158f,
): Float {

    // With x shifted to -1..0, value 0 gives 1 - 2.70158 + 1.70158 = 0 and value 1 gives 1,
    // overshooting past 1 in between.
    val x = value.coerceIn(0f, 1f) - 1f
    return 1f + (overshoot + 1f) * x * x * x + overshoot * x * x
}

internal fun dampedBounce(
    t: Float,
    amplitude: Float = 0.35f,
    duration: Float = 0.32f,
    pause: Float = 0.06f,
    decay: Float = 3.2f,
    frequency: Float = 1.35f,
): Float {
    // Each whole period rises from -amplitude to 1 during pause, swings as a decaying cosine, and
    // blends back to -amplitude over the last duration, so consecutive cycles join smoothly; the
    // 1.6 factor finishes the blend after 62.5% of that tail.
    val phase = fraction(t)
    if (phase < pause) return lerp(-amplitude, 1f, easeOutCubic(phase / pause))

    val into = phase - pause
    val swing = cos(frequency * TWO_PI * into) * exp(-decay * into)
    val settle = 1f - duration
    return when {
        phase < settle -> swing
        else -> lerp(swing, -amplitude, smoothStep((phase - settle) / duration * 1.6f))
    }
}

internal fun pulse(
    value: Float,
    sharpness: Float,
): Float = sin(fraction(value) * PI.toFloat()).pow(1f - sharpness.coerceIn(0f, 0.9f))

internal fun shapedWave(
    phase: Float,
    shape: Float = 0f,
): Float {
    val raw = sin(phase * TWO_PI)
    if (shape <= 0f) return raw
    // Dividing by tanh(gain) keeps peaks at ±1; shape 1 gives gain 4 and a near-square wave.
    val gain = 1f + shape.coerceAtMost(1f) * 3f
    return tanh(gain * raw) / tanh(gain)
}

internal fun easeInOutCos(value: Float): Float = 0.5f - 0.5f * cos(fraction(value) * TWO_PI)

/**
 * The 0.05 floor caps the result near 4.47.
 */
internal fun invSqrt(value: Float): Float = 1f / sqrt(value.coerceAtLeast(0.05f))

internal fun hash(
    a: Int,
    b: Int,
): Int {
    var n = a * 374761393 + b * 668265263
    n = (n xor (n shr 13)) * 1274126177
    return n xor (n shr 16)
}
