/*
 * Combines two boolean flags with logical or inside a suspend call.
 */
package com.velnoro.app

class AnyOfFlagsTransform {
    suspend fun runSuspend(a: Boolean, b: Boolean): Boolean = a || b
}
