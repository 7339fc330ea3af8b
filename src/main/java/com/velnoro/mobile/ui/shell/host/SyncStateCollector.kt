/*
 * Turns a Boolean flow into a false-then-true trigger that moves the shell to the Sync tab and
 * opens the sync workspace.
 */
package com.velnoro.mobile.ui.shell.host

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.velnoro.player.ui.shell.compact.CompactDestination
import com.velnoro.app.ui.shell.sidebar.SidebarAction
import com.velnoro.p3.ui.shell.workspace.ShellWorkspace
import com.velnoro.p3.ui.shell.workspace.WorkspaceStepClassifier
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/**
 * A false value arms the collector. Each later true value clears [isSyncing], resets the Library
 * tab, selects Sync and, unless a nested step is showing, opens [ShellWorkspace.SyncAndResolve].
 */
internal class SyncStateCollector(
    private val armed: Ref.BooleanRef,
    private val host: ShellHostState,
    private val syncState: State<ShellWorkspace>,
    private val onSidebarAction: (SidebarAction) -> Unit,
    private val isSyncing: MutableState<Boolean>,
    private val onTabSelected: State<(MobileShellTab, CompactDestination) -> Unit>,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // A false value only arms; this collector never clears the arming, so after one false
        // every later true fires.
        if (!value) {
            armed.element = true
        } else if (armed.element) {
            // For the sequence true, false, true, true, only the last two trues reach here.
            isSyncing.value = false
            onTabSelected.value(MobileShellTab.Library, CompactDestination.Settings)
            host.selectTab(MobileShellTab.Sync)
            // A nested step that is already showing is kept rather than replaced by the sync
            // workspace.
            if (!WorkspaceStepClassifier.isNestedStep(syncState.value)) {
                onSidebarAction(SidebarAction.OpenWorkspace(ShellWorkspace.SyncAndResolve))
            }
        }
    }
}
