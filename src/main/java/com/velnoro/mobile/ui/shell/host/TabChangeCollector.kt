package com.velnoro.mobile.ui.shell.host

import androidx.compose.runtime.State
import com.velnoro.app.ui.shell.sidebar.SidebarAction
import com.velnoro.p3.ui.shell.workspace.ShellWorkspace
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/**
 * Leaving Sync for another tab while only [ShellWorkspace.SyncAndResolve] is stacked opens
 * [ShellWorkspace.Library]. The last seen tab is tracked in [previousTab].
 */
internal class TabChangeCollector(
    private val previousTab: Ref.ObjectRef<MobileShellTab?>,
    private val onSidebarAction: (SidebarAction) -> Unit,
    private val entries: State<List<ShellWorkspace>>,
) : FlowCollector<MobileShellTab> {
    override suspend fun emit(value: MobileShellTab) {
        val previous = previousTab.element
        // The list must equal exactly one SyncAndResolve entry; an empty list or any extra entry
        // skips the redirect.
        if (previous == MobileShellTab.Sync && value != MobileShellTab.Sync &&
            entries.value == listOf(ShellWorkspace.SyncAndResolve)
        ) {
            onSidebarAction(SidebarAction.OpenWorkspace(ShellWorkspace.Library))
        }
        // Updated after the check so the comparison sees the tab before this one; the first
        // emission only records it.
        previousTab.element = value
    }
}
