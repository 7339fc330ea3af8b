/*
 * Returns the given boolean unchanged from a suspend call.
 */
package com.velnoro.app

class FlagValueTransform {
    suspend fun runSuspend(value: Boolean): Boolean = value
}
