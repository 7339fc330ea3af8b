package com.velnoro.p3.domain.precondition

/** A condition a step waits for, such as the setup being complete. */
fun interface Precondition {
    suspend fun isMet(): Boolean
}
