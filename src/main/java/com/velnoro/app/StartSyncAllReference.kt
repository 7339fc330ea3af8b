/*
 * Wraps a BackgroundSyncService as a zero-argument function; each invoke calls startSyncAll on it,
 * and arity reports zero parameters.
 */
package com.velnoro.app

import com.velnoro.p3.domain.sync.BackgroundSyncService
import kotlin.jvm.internal.FunctionBase

internal  class StartSyncAllReference(
    receiver: BackgroundSyncService
) : () -> Unit, FunctionBase<Unit> {
    override val arity: Int
        get() = 0

    override fun invoke(): Unit = invokeStartSyncAll()

    private val receiver = receiver

    fun invokeStartSyncAll() {
        receiver.startSyncAll()
    }
}
