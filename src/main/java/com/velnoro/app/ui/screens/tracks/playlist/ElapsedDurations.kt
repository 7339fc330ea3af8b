package com.velnoro.app.ui.screens.tracks.playlist

import kotlin.time.Duration
import kotlin.time.TimeMark

/**
 * A mark already passed, or reached exactly, gives null rather than zero or a negative duration.
 */
internal object ElapsedDurations {
    // Time left until the mark, or null once the mark has been reached.
    fun positiveElapsedSince(startedAt: TimeMark?): Duration? =
        startedAt?.let { -it.elapsedNow() }?.takeIf { it > Duration.ZERO }
}
