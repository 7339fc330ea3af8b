/*
 * A suspend call that returns its Boolean argument unchanged and never suspends.
 */
package com.velnoro.app

class FlagEchoLambda {
    suspend fun invokeFlag(flag: Boolean): Boolean = flag
}
