/*
 * Returns rightValue when it is non-null; otherwise it falls back to leftFlag.
 */
package com.velnoro.p3.playback.queue

internal object CoalesceBooleanLambda {

    suspend fun coalesce(leftFlag: Boolean, rightValue: Boolean?): Boolean {
        return rightValue ?: leftFlag
    }
}
