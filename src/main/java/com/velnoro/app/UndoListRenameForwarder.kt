/*
 * String callback that forwards each id to undoPendingListRename on the held
 * ShellSidebarController.
 */
package com.velnoro.app

import com.velnoro.app.ui.shell.sidebar.ShellSidebarController

private class UndoListRenameForwarder(
    private val ext: ShellSidebarController,
) : (String) -> Unit {
    override fun invoke(p1: String) = ext.undoPendingListRename(p1)
}
