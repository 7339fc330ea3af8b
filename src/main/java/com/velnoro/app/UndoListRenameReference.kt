/*
 * Adapts a ShellSidebarController into a (String) -> Unit function whose invoke forwards the key
 * unchanged to undoPendingListRename; arity reports its single parameter.
 */
package com.velnoro.app

import com.velnoro.app.ui.shell.sidebar.ShellSidebarController
import kotlin.jvm.internal.FunctionBase

internal  class UndoListRenameReference(
    receiver: ShellSidebarController
) : (String) -> Unit, FunctionBase<Unit> {
    override val arity: Int
        get() = 1

    override fun invoke(p1: String): Unit = invokeUndoListRename(p1)

    private val receiver = receiver

    fun invokeUndoListRename(causeKey: String) {
        receiver.undoPendingListRename(causeKey)
    }
}
