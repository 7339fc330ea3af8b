/*
 * Compose helpers for the compact shell's bottom sheet and its context bar. The transport and
 * play/pause slots collect the controller's sheet state and progress flows, draw nothing until a
 * playback can be read, and send each user action back to controller.onAction. The context bar
 * hands the Library step to caller-supplied content when given; otherwise it shows a header titled
 * by the current step, with a subtitle taken from the resolved sidebar scope.
 */
package com.velnoro.mobile.ui.shell.host

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import com.velnoro.p3.domain.core.Tag
import com.velnoro.player.ui.shell.compact.CompactDestination
import com.velnoro.player.ui.shell.compact.CompactShellController
import com.velnoro.player.ui.shell.compact.MiniPlayer
import com.velnoro.player.ui.shell.compact.MiniPlayerUiModel
import com.velnoro.app.ui.shell.contextbar.WorkspaceContextBar
import com.velnoro.app.ui.shell.library.LibraryState
import com.velnoro.app.ui.shell.sidebar.SidebarAction
import com.velnoro.app.ui.shell.sidebar.SidebarCounter
import com.velnoro.app.ui.shell.sidebar.SidebarScopeResolver
import com.velnoro.app.ui.shell.sidebar.SidebarState
import com.velnoro.p3.ui.shell.workspace.ShellWorkspace
import com.velnoro.p3.ui.shell.workspace.WorkspaceState

@Composable
private fun CompactSheetTransportSlot(
    controller: CompactShellController,
    expanded: Boolean,
) {
    val state = controller.sheetState.collectAsState()
    val progressState = controller.progress.collectAsState()
    // Returns without emitting any UI when no playback can be read, so the transport slot stays
    // empty until one exists.
    val playback = readCompactPlayback(state) ?: return
    MiniPlayer.sheetPeekTransport(
        playback = playback,
        positionSec = { readProgressValue(progressState) },
        onAction = controller::onAction,
        expanded = expanded,
    )
}

@Composable
private fun CompactSheetPlayPauseButton(
    controller: CompactShellController,
    modifier: Modifier,
) {
    val state = readCompactPlaybackOrNull(controller.sheetState.collectAsState()) ?: return
    MiniPlayer.sheetPeekPlayPause(
        playback = state,
        onAction = controller::onAction,
        modifier = modifier,
    )
}

@Composable
private fun CompactContextBar(
    workspace: WorkspaceState,
    libraryState: LibraryState,
    sidebarState: SidebarState,
    content: (@Composable (LibraryState, SidebarState, (String) -> Unit) -> Unit)?,
) {
    if (workspace.currentStep == ShellWorkspace.Library && content != null) {
        // The early return keeps the default context bar from being drawn on top of the supplied
        // Library content.
        content(libraryState, sidebarState, ::ignoreSearchQuery)
        return
    }

    val scopeSummary = SidebarScopeResolver.resolveScope(
        sidebarState = sidebarState,
        selectedScopeItemId = libraryState.selectedScopeItemId,
    )
    WorkspaceContextBar.ContextBar(
        null,
        null,
        title = workspace.currentStep.label,
        subtitle = scopeSummary.description.ifBlank {
            workspace.currentStep.description
        },
        showBack = false,
        elevated = false,
    )
}
