package com.velnoro.app.ui.shell.sidebar

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.LocalFocusManager
import com.velnoro.app.ui.shell.dialogs.CombineDetachListsActions
import com.velnoro.app.ui.shell.dialogs.LocalCombineDetachListsActions
import com.velnoro.app.ui.shell.dialogs.LocalDialogTags
import com.velnoro.app.ui.shell.dialogs.LocalMergeSourceSelection
import com.velnoro.app.ui.shell.dialogs.MergeSourceSelection
import com.velnoro.p3.ui.shell.workspace.ShellWorkspace
import com.velnoro.playlist.ui.dnd.LocalDragKey
import com.velnoro.p3.domain.core.Tag
import kotlin.collections.emptyList

// Registers the sidebar while it is shown; the returned callback unregisters it.
val LocalSidebarAction = staticCompositionLocalOf<() -> () -> Unit> { { {} } }
/**
 * The default is a fresh detached state, so a write with no provider is seen by nobody else.
 */
val LocalSidebarBounds = staticCompositionLocalOf<MutableState<Rect?>> { mutableStateOf(null) }
val LocalSidebarStyle = staticCompositionLocalOf<SidebarState.Ready?> { null }

/**
 * Sidebar composable. Provides the sidebar's composition locals (bounds, drag key, dialog
 * actions, tags, ready state and selection state) and lays out [SidebarPanel] inside them.
 */
@Composable
fun ShellSidebar(
    sidebarState: SidebarState, searchText: String, workspace: ShellWorkspace, loading: Boolean, onItemSelected: (SourceItem2) -> Unit, mode: SidebarMode, expanded: Boolean, activeKey: String, onModeChanged: (SidebarMode) -> Unit, onQueryChanged: (String) -> Unit, onExpandedChange: (Boolean) -> Unit, modifier: Modifier = Modifier,
    sourcesHeader: (@Composable (Modifier, @Composable () -> Unit) -> Unit)? = null,
    menuItems: (@Composable () -> Unit)? = null, combineDetachActions: CombineDetachListsActions? = CombineDetachListsActions({ _ -> }, { _, _, _ -> }
        ), mergeSourceSelection: MergeSourceSelection? = null, tags: List<Tag>? = emptyList(), focusRequester: FocusRequester? = null,
    popover: (@Composable () -> Unit)? = null,
    counter: SidebarCounter = SidebarCounter(),
    ) {
    // The same remembered state is both provided through LocalSidebarBounds and passed to
    // SidebarPanel, so readers of the local and the panel share one Rect value.
    val bounds_state = remember { mutableStateOf<Rect?>(null) }
    val registerSidebar = LocalSidebarAction.current
    // Keyed on the registration callback: if a different callback is provided, the old
    // registration is undone before the new one runs, so at most one registration per sidebar is
    // live.
    DisposableEffect(registerSidebar) {
        val unregister = registerSidebar()
        onDispose { unregister() }
    }

    // Held across recompositions and handed to SidebarPanel, so panel state survives changes to
    // sidebarState, searchText and the other parameters.
    val panel_state = remember { mutableStateOf<String?>(null) }
    val focusManager = LocalFocusManager.current
    // The key is a constant, so the derived state never changes; remember keeps the same State
    // instance as the provided value on every recomposition.
    val dragKey = remember { derivedStateOf { "sidebar" } }

    CompositionLocalProvider(
        LocalSidebarBounds provides bounds_state,
        LocalDragKey provides dragKey,
        LocalCombineDetachListsActions provides combineDetachActions,
        LocalMergeSourceSelection provides mergeSourceSelection,
        LocalDialogTags provides tags,
        LocalSidebarStyle provides (sidebarState as? SidebarState.Ready),
        LocalSidebarGroup provides remember { SidebarSelectionState() },
    ) {
        SidebarPanel(modifier, focusManager, panel_state, bounds_state, sidebarState, searchText, workspace, loading, onItemSelected, mode, expanded, activeKey, onModeChanged, onQueryChanged, onExpandedChange, sourcesHeader, menuItems, focusRequester, popover, counter)
    }
}
