package com.velnoro.app

import com.velnoro.app.ui.shell.sidebar.ShellSidebarController
import kotlin.jvm.internal.FunctionBase

/**
 * Bound function object returning the Function0 produced by sidebarShown on the captured
 * controller.
 */
internal  class SidebarShownReference(
    receiver: ShellSidebarController
) : () -> kotlin.jvm.functions.Function0<kotlin.Unit>, FunctionBase<kotlin.jvm.functions.Function0<kotlin.Unit>> {
    override val arity: Int
        get() = 0

    override fun invoke(): kotlin.jvm.functions.Function0<kotlin.Unit> = invokeSidebarShown()

    private val receiver = receiver

    fun invokeSidebarShown(): kotlin.jvm.functions.Function0<kotlin.Unit> {
        return receiver.sidebarShown()
    }
}
