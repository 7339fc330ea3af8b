/*
 * Reads the system clock's current time as epoch milliseconds, and every other accessor here
 * delegates to currentEpochMillis.
 */
package com.velnoro.p3.platform.time

import kotlin.time.Clock

fun currentEpochMillis(): Long = Clock.System.now().toEpochMilliseconds()

fun currentTimeMillis(): Long = currentEpochMillis()

object TimeUtils {
    fun currentEpochMillis(): Long = com.velnoro.p3.platform.time.currentEpochMillis()
}
