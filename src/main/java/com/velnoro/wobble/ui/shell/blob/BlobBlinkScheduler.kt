package com.velnoro.wobble.ui.shell.blob

import kotlin.random.Random

/**
 * When the blob's eyes blink: every two to six seconds, at times drawn from [random], a blink of
 * 0.16 s. [blink] is how closed the eyes are, 0 (open) to 1 (shut) and back over the blink.
 */
internal class BlobBlinkScheduler(private val random: Random) {
    private var untilNext = nextInterval()
    private var blinking = -1f

    var blink = 0f
        private set

    /** Moves the schedule on by [dt] seconds. */
    fun advance(dt: Float) {
        if (blinking < 0f) {
            untilNext -= dt
            if (untilNext <= 0f) blinking = 0f
        }
        if (blinking >= 0f) {
            blinking += dt
            val progress = blinking / BLINK_SECONDS
            blink = if (progress < 0.5f) progress * 2f else (2f - progress * 2f).coerceAtLeast(0f)
            if (progress >= 1f) {
                blinking = -1f
                blink = 0f
                untilNext = nextInterval()
            }
        }
    }

    private fun nextInterval() = 2f + random.nextFloat() * 4f

    private companion object {
        const val BLINK_SECONDS = 0.16f
    }
}
