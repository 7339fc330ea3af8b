package com.velnoro.p3.ui.shell.sync

import com.velnoro.p3.ui.shell.workspace.ShellWorkspace

/** The steps of Sync & resolve that the phone shell shows on its Sync tab: the tab's root and its nested pages. */
enum class SyncRoute { Root, ResolveDuplicates, CombineLists }

/** Whether this device is paired for sync; an unpaired device is shown the pairing page. */
enum class SyncStatus { Paired, Unpaired }

/**
 * What the phone shell reads of Sync & resolve: the open routes (empty while it is closed, the last one on
 * top) and the pairing status with the time it last changed.
 */
data class SyncState(
    val routes: List<SyncRoute> = emptyList(),
    val status: SyncStatus = SyncStatus.Paired,
    val statusChangedAt: Long = 0L,
) {
    val route: SyncRoute? get() = routes.lastOrNull()

    companion object {
        /** The routes of the workspace's back stack: Sync & resolve and the steps nested in it. */
        fun of(backStack: List<ShellWorkspace>): SyncState = SyncState(
            backStack.mapNotNull {
                when (it) {
                    ShellWorkspace.SyncAndResolve -> SyncRoute.Root
                    ShellWorkspace.ResolveDuplicates -> SyncRoute.ResolveDuplicates
                    ShellWorkspace.CombineLists -> SyncRoute.CombineLists
                    else -> null
                }
            },
        )
    }
}

/** Any open route of Sync & resolve is shown on the Sync tab. */
fun requiresSyncTab(route: SyncRoute?): Boolean = route != null

/** What a sync panel may ask of the shell: to open a route of Sync & resolve on the Sync tab. */
fun interface SyncPanelHost {
    fun openRoute(route: SyncRoute)
}
