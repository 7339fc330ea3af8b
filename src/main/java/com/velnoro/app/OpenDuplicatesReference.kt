/*
 * No-argument callback that calls openResolveDuplicates on the held WorkspaceViewModel each time
 * it runs.
 */
package com.velnoro.app

import com.velnoro.p3.ui.shell.workspace.WorkspaceViewModel

private class OpenDuplicatesReference(
    private val ext: WorkspaceViewModel,
) : () -> Unit {
    override fun invoke() = ext.openResolveDuplicates()
}
