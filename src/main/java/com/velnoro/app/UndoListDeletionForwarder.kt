/*
 * String callback that forwards each id to undoPendingListDeletion on the held
 * ShellSidebarController.
 */
package com.velnoro.app

import com.velnoro.app.ui.shell.sidebar.ShellSidebarController

private class UndoListDeletionForwarder(
    private val ext: ShellSidebarController,
) : (String) -> Unit {
    override fun invoke(p1: String) = ext.undoPendingListDeletion(p1)
}
