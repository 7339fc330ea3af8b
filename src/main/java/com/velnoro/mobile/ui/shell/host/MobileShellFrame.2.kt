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
private fun CompactMiniPlayerSlot(
    controller: CompactShellController,
    state: State<MiniPlayerUiModel?>,
    onExpand: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // With no mini player model nothing is drawn, and progress is not collected either.
    val current = state.value ?: return
    val progressState = controller.progress.collectAsState()
    MiniPlayer.miniPlayer(
        state = current,
        progress = { readProgress(progressState) },
        onAction = { action ->
            handleMiniPlayerAction(
                onExpand = onExpand,
                controller = controller,
                action = action,
            )
        },
        modifier = modifier,
        content = controller.content,
    )
}

@Composable
private fun CompactSheetTransportSlot(
    controller: CompactShellController,
    expanded: Boolean,
) {
    // Both flows are collected before the early return, so these calls happen whether or not
    // playback is present.
    val state = controller.sheetState.collectAsState()
    val progressState = controller.progress.collectAsState()
    // Without compact playback, no transport is shown even while the sheet is expanded.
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
    // On the Library step, caller-supplied content replaces the default bar entirely, and search
    // queries it reports are dropped.
    if (workspace.currentStep == ShellWorkspace.Library && content != null) {
        content(libraryState, sidebarState, ::ignoreSearchQuery)
        return
    }

    // The scope is resolved from the library's selected scope item, so the subtitle follows the
    // current library selection.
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

private var MutableState<Boolean>.boolValue: Boolean
    get() = value
    set(newValue) {
        value = newValue
    }

private var MutableState<String>.stringValue: String
    get() = value
    set(newValue) {
        value = newValue
    }

private var MutableState<List<String>>.stringListValue: List<String>
    get() = value
    set(newValue) {
        value = newValue
    }

/**
 * Inside this accessor, intValue resolves to the MutableIntState member, because members win over
 * extensions, so it reads and writes the state itself.
 */
private var MutableIntState.intValue: Int
    get() = intValue
    set(newValue) {
        intValue = newValue
    }

private var MutableState<ClosedSheet?>.sheetValue: ClosedSheet?
    get() = value
    set(newValue) {
        value = newValue
    }

private var MutableState<CompactReturnPoint?>.returnValue: CompactReturnPoint?
    get() = value
    set(newValue) {
        value = newValue
    }

// A sheet closed less than GraphDelay ago becomes the return point for the destination.
private fun MutableState<ClosedSheet?>.refreshReturn(
    returnState: MutableState<CompactReturnPoint?>,
    destination: CompactDestination,
) {
    val closing = sheetValue
    // A missing sheet, or one closed GraphDelay or longer ago, gives no tab.
    val tab = closing?.takeIf { it.closedAt.elapsedNow() < GraphDelay }?.tab
    // The closed sheet is always cleared, so it can set a return point at most once.
    sheetValue = null
    // Without a recent tab the return point is reset to null instead of keeping an earlier one.
    returnState.returnValue = tab?.let { CompactReturnPoint(destination, it) }
}

private var MutableState<List<ShellWorkspace>>.entryValues: List<ShellWorkspace>
    get() = value
    set(newValue) {
        value = newValue
    }

private val State<List<ShellWorkspace>>.workspaceEntries: List<ShellWorkspace>
    get() = value

private var MutableState<Boolean>.pushBack: Boolean
    get() = value
    set(newValue) {
        value = newValue
    }

private var MutableState<Boolean>.pushForward: Boolean
    get() = value
    set(newValue) {
        value = newValue
    }

private var MutableState<Boolean>.attemptedSwip: Boolean
    get() = value
    set(newValue) {
        value = newValue
    }

private val State<String>.optional: String
    get() = value

private val State<SidebarState>.sidebarOrNull: SidebarState
    get() = value

private fun State<SidebarState>.scopeTitle(scopeItemId: String): String =
    resolveScopeTitle(sidebarOrNull, scopeItemId)

private val State<List<Tag>>.tagsValue: List<Tag>
    get() = value

private val State<SidebarCounter>.counterValue: SidebarCounter
    get() = value

private val State<List<String>>.stringsValue: List<String>
    get() = value

private val State<() -> Unit>.callbackValue: () -> Unit
    get() = value

private val State<(String) -> Unit>.stringCallback: (String) -> Unit
    get() = value

private val State<(String) -> Unit>.queryCallback: (String) -> Unit
    get() = value

private val State<(SidebarAction) -> Unit>.sidebarCallback: (SidebarAction) -> Unit
    get() = value
