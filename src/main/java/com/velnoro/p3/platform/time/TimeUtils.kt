package com.velnoro.p3.platform.time

import kotlin.time.Clock

/**
 * Wall-clock milliseconds since the Unix epoch, not monotonic.
 */
fun currentEpochMillis(): Long = Clock.System.now().toEpochMilliseconds()
