/*
 * Resumes the waiting coroutine with the received Long? value. A continuation accepts only one
 * resume.
 */
package com.velnoro.app

import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

class ResumeWithLongAction(
    private val continuation: CancellableContinuation<Long?>,
) : (Long?) -> Unit {
    override fun invoke(value: Long?) {
        continuation.resume(value)
    }
}
