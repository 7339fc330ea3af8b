/*
 * Wraps a ShellSidebarController as a zero-argument function that itself returns a function:
 * invoke yields whatever sidebarShown returns, without calling that returned function.
 */
package com.velnoro.app

import com.velnoro.app.ui.shell.sidebar.ShellSidebarController
import kotlin.jvm.internal.FunctionBase

internal  class SidebarShownReference(
    receiver: ShellSidebarController
) : () -> () -> Unit, FunctionBase<() -> Unit> {
    override val arity: Int
        get() = 0

    override fun invoke(): () -> Unit = invokeSidebarShown()

    private val receiver = receiver

    fun invokeSidebarShown(): () -> Unit {
        return receiver.sidebarShown()
    }
}
