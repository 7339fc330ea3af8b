package com.velnoro.app

import com.velnoro.p3.app.background.PendingFlag
import com.velnoro.mobile.ui.shell.host.NoticeBus
import com.velnoro.p3.ui.shell.workspace.ShellWorkspace
import com.velnoro.p3.ui.shell.workspace.WorkspaceViewModel
import kotlinx.coroutines.flow.FlowCollector

/**
 * When `true` is emitted and [PendingFlag.consumePending] reports a pending
 * request, adds [ShellWorkspace.SyncAndResolve] to the workspace and posts a
 * dismissal on [noticeBus].
 */
class SyncFocusCollector(
    private val workspaceViewModel: WorkspaceViewModel,
    private val noticeBus: NoticeBus,
) : FlowCollector<Boolean> {
    suspend fun onSyncEnabled(enabled: Boolean) {
        // Short-circuit order matters: consumePending runs only when enabled, so a false emission
        // never consumes the pending flag.
        if (enabled && PendingFlag.consumePending()) {
            // Workspace step is added before the dismissal is posted; a second true emission does
            // nothing unless a new pending request exists.
            workspaceViewModel.addStep(ShellWorkspace.SyncAndResolve)
            noticeBus.postDismissal()
        }
    }

    override suspend fun emit(value: Boolean) {
        onSyncEnabled(value)
    }
}
