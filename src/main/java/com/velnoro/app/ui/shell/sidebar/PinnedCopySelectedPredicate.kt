/*
 * Binds a flag, selected names, workspace and name into a one-argument path predicate that defers
 * every check to showsSingleSelection.
 */
package com.velnoro.app.ui.shell.sidebar

import com.velnoro.p3.ui.shell.workspace.ShellWorkspace

private class PinnedCopySelectedPredicate(
    private val flag: Boolean,
    private val selectedNames: Set<String>,
    private val workspace: ShellWorkspace,
    private val name: String,
) : (String) -> Boolean {
    /**
     * Only the path varies between calls; the other four arguments stay as given at construction.
     */
    override fun invoke(path: String): Boolean =
        showsSingleSelection(flag, selectedNames, workspace, name, path)
}
