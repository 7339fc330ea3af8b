/*
 * Wraps a WorkspaceViewModel as a zero-argument function object, so each call runs
 * openResolveDuplicates on that view model; arity reports zero parameters to match.
 */
package com.velnoro.app

import com.velnoro.p3.ui.shell.workspace.WorkspaceViewModel
import kotlin.jvm.internal.FunctionBase

internal  class OpenResolveDuplicatesReference(
    receiver: WorkspaceViewModel
) : () -> Unit, FunctionBase<Unit> {
    override val arity: Int
        get() = 0

    override fun invoke(): Unit = invokeOpenResolveDuplicates()

    private val receiver = receiver

    fun invokeOpenResolveDuplicates() {
        receiver.openResolveDuplicates()
    }
}
