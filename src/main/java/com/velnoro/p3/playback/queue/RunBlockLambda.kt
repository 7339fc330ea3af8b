/*
 * Runs a stored suspend block that produces track ids and returns its result.
 */
package com.velnoro.p3.playback.queue

import kotlinx.coroutines.CoroutineScope

internal class RunBlockLambda(private val block: suspend () -> List<Long>) {
    suspend fun invokeOnScope(scope: CoroutineScope): List<Long> = block()
}
