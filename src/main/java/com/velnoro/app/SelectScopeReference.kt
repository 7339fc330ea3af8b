/*
 * Turns a LibraryStateHolder into a (String) -> Unit function with the same forwarding as
 * SelectScopeFunctionReference: invoke passes the scope unchanged to selectScope, arity one.
 */
package com.velnoro.app

import com.velnoro.app.ui.shell.library.LibraryStateHolder
import kotlin.jvm.internal.FunctionBase

internal  class SelectScopeReference(
    receiver: LibraryStateHolder
) : (String) -> Unit, FunctionBase<Unit> {
    override val arity: Int
        get() = 1

    override fun invoke(p1: String): Unit = invokeSelectScope(p1)

    private val receiver = receiver

    fun invokeSelectScope(scope: String) {
        receiver.selectScope(scope)
    }
}
