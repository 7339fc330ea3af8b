/*
 * A suspend call that returns its Boolean argument unchanged and has no other effect.
 */
package com.velnoro.app

class FlagRelayLambda {
    suspend fun invokeFlag(flag: Boolean): Boolean = flag
}
