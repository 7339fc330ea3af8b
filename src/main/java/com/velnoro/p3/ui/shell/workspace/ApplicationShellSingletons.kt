/*
 * Holds fixed composable lambdas as properties of one object, so each lambda is created once and
 * the same instance is handed out on every access. The two context-bar lambdas show fixed Sync &
 * resolve text, one for duplicate review and one for list combining. Other lambdas show the
 * sync-resolve screen, a player stub as the host panel, or an inspector sheet.
 */
package com.velnoro.p3.ui.shell.workspace

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.velnoro.app.ui.shell.contextbar.WorkspaceContextBar
import com.velnoro.mobile.ui.shell.host.MobilePlayerStub
import com.velnoro.app.ui.shell.library.LibraryState
import com.velnoro.app.ui.shell.sidebar.SidebarState
import com.velnoro.app.ui.shell.syncresolve.SyncResolveScreen

internal object ApplicationShellSingletons {
    val shellPreviewLambda: @Composable () -> Unit = {
        SyncResolveScreen()
    }

    /**
     * The second argument is passed by position as null, so the bar gets no value in that slot.
     * The mode string equals the label of ShellWorkspace.SyncAndResolve.
     */
    val resolveDuplicatesLambda: @Composable () -> Unit = {
        WorkspaceContextBar(
            mode = "Sync & resolve",
            null,
            title = "Resolve duplicates",
            description = "Review possible duplicate tracks and decide what to do with them.",
        )
    }

    val placeholderOneLambda: @Composable () -> Unit = {
    }

    /**
     * The title here equals the label of ShellWorkspace.CombineLists.
     */
    val combineListsLambda: @Composable () -> Unit = {
        WorkspaceContextBar(
            mode = "Sync & resolve",
            null,
            title = "Combine lists",
            description = "Review lists that look like the same playlist on different platforms.",
        )
    }

    val placeholderTwoLambda: @Composable () -> Unit = {
    }

    val placeholderThreeLambda: @Composable () -> Unit = {
    }

    val placeholderScaffoldLambda: @Composable (LibraryState, SidebarState) -> Unit = { libraryState: LibraryState, sidebarState: SidebarState ->
    }

    val placeholderFourLambda: @Composable () -> Unit = {
    }

    val placeholderFiveLambda: @Composable () -> Unit = {
    }

    val placeholderSixLambda: @Composable () -> Unit = {
    }

    val placeholderToggleLambda: @Composable (Boolean, () -> Unit) -> Unit = { expanded: Boolean, onToggle: () -> Unit ->
        Unit
    }

    val placeholderSelectLambda: @Composable (Long?, () -> Unit) -> Unit = { id: Long?, onSelect: () -> Unit ->
        Unit
    }

    val hostPanelLambda: @Composable () -> Unit = {
        MobilePlayerStub()
    }

    /**
     * Shows the same sheet whatever states are passed in. It fills all the space it is given and
     * carries the test tag "ui-shell:shell:inspector" so UI tests can find it.
     */
    val inspectorLambda: @Composable (LibraryState, SidebarState, HoverExpandState) -> Unit = { libraryState: LibraryState, sidebarState: SidebarState, hoverExpandState: HoverExpandState ->
        CompactJoinSheet(
            title = "Inspector",
            summary = "Selection details",
            modifier = Modifier.fillMaxSize().testTag("ui-shell:shell:inspector"),
        )
    }
}
