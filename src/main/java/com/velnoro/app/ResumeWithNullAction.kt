/*
 * Resumes the waiting coroutine with null, so its caller receives no Long value.
 */
package com.velnoro.app

import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

class ResumeWithNullAction(
    private val continuation: CancellableContinuation<Long?>,
) : () -> Unit {
    override fun invoke() {
        continuation.resume(null)
    }
}
