package com.velnoro.app

import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.velnoro.app.ui.shell.dialogs.rememberCombineDetachListsActions
import com.velnoro.app.ui.shell.inbox.InboxBadgeState
import com.velnoro.app.ui.shell.inbox.InboxViewModel
import com.velnoro.app.ui.shell.inbox.LocalInboxController
import com.velnoro.app.ui.shell.library.LibraryStateHolder
import com.velnoro.app.ui.shell.sidebar.LocalMetricsState
import com.velnoro.app.ui.shell.sidebar.ListDeleteConfirmationHost
import com.velnoro.app.ui.shell.sidebar.LocalPinnedItems
import com.velnoro.app.ui.shell.sidebar.PendingActionState
import com.velnoro.app.ui.shell.sidebar.deleteStateLocal
import com.velnoro.app.ui.shell.sidebar.LocalSidebarAction
import com.velnoro.app.ui.shell.sidebar.ShellSidebar
import com.velnoro.app.ui.shell.sidebar.ShellSidebarController
import com.velnoro.app.ui.shell.sidebar.SidebarAccountEntry
import com.velnoro.app.ui.shell.sidebar.SidebarAction
import com.velnoro.app.ui.shell.settings.SettingsDestination
import com.velnoro.app.ui.shell.sidebar.SidebarController
import com.velnoro.app.ui.shell.sidebar.SidebarMode
import com.velnoro.p3.domain.core.DataTopic
import com.velnoro.p3.domain.core.SourceObserver
import com.velnoro.p3.platform.features.FeatureFlags
import com.velnoro.p3.ui.designsystem.tokens.SpacingScale
import com.velnoro.p3.ui.shell.workspace.ShellWorkspace
import com.velnoro.p3.ui.shell.workspace.WorkspaceState
import com.velnoro.p3.ui.shell.workspace.WorkspaceViewModel
import org.koin.compose.koinInject

/**
 * The shell's sidebar: [ShellSidebar] over the store's library as [ShellSidebarController] builds
 * it. Its workspace rows move [workspaceViewModel] between the workspaces and open Settings; a
 * library row opens the Library at that item (the Chorus feed row, shown while the inbox flag is on
 * with its new count, opens the inbox) and its count loads first; sources and folders open in place.
 * While it is shown, the rows' counts load ([SidebarShownReference]). Its footer is the account entry
 * ([SidebarAccountEntry]): Log in, or the signed-in account, which opens the account's settings.
 */
@Composable
internal fun AppSidebar(state: WorkspaceState, workspaceViewModel: WorkspaceViewModel) {
    val controller = koinInject<ShellSidebarController>()
    val sidebarState by controller.state.collectAsState()
    val metrics = controller.metrics.collectAsState()
    var mode by remember { mutableStateOf(SidebarMode.All) }
    var searching by remember { mutableStateOf(false) }
    var searchText by remember { mutableStateOf("") }
    var selectedKey by remember { mutableStateOf("source:all") }
    val shown = remember(controller) { SidebarShownReference(controller) }
    val library = koinInject<LibraryStateHolder>()
    val inbox = koinInject<InboxViewModel>()
    val flags = koinInject<FeatureFlags>()
    val inboxBadge = remember(inbox) { InboxBadgeState(flags.inboxEnabled, inbox.unreadCount) }
    // The pinned lists: read back from the saved keys, and again whenever the lists change.
    val pins = koinInject<SidebarController>()
    val listChanges = koinInject<SourceObserver>()
    LaunchedEffect(pins) { pins.reloadWhenEmitted(listChanges.observe(setOf(DataTopic.TAGS))) }
    CompositionLocalProvider(
        LocalSidebarAction provides shown, LocalMetricsState provides metrics, LocalInboxController provides inboxBadge,
        LocalPinnedItems provides pins, deleteStateLocal provides remember { PendingActionState() },
    ) {
        // A list's Delete asks first; deleting offers to take it back.
        val tags = controller.tags.collectAsState().value
        ListDeleteConfirmationHost(tags, controller::deleteList)
        // A list's Combine lists and Detach open their dialogs.
        val (combineDetach, combineDetachDialogs) = rememberCombineDetachListsActions(tags, koinInject(), koinInject())
        combineDetachDialogs()
        ShellSidebar(
            sidebarState = sidebarState,
            searchText = selectedKey,
            workspace = state.currentStep,
            loading = true,
            onItemSelected = { action ->
                when (action) {
                    is SidebarAction.SelectLibraryItem -> {
                        selectedKey = action.itemId
                        library.selectScope(action.itemId)
                        controller.prioritizeMetric(action.itemId)
                        workspaceViewModel.addStep(ShellWorkspace.Library)
                    }
                    is SidebarAction.OpenWorkspace -> workspaceViewModel.addStep(action.workspace)
                    is SidebarAction.ToggleSourceExpanded -> controller.toggleSourceExpanded(action.sourceName)
                    is SidebarAction.ToggleFolderExpanded -> controller.toggleFolderExpanded(action.folderKey)
                    is SidebarAction.RenameList -> controller.renameList(action.itemId, action.name)
                    // Adding and editing sources are Settings' pages.
                    SidebarAction.OpenSettingsDialog,
                    SidebarAction.OpenAddSourceSettings,
                    SidebarAction.OpenAddFileSource,
                    is SidebarAction.OpenSourceSettings,
                    is SidebarAction.EditFileSource,
                    -> workspaceViewModel.openSettings()
                    else -> Unit
                }
            },
            mode = mode,
            expanded = searching,
            activeKey = searchText,
            onModeChanged = { mode = it },
            onQueryChanged = { searchText = it },
            onExpandedChange = { searching = it },
            modifier = Modifier.width(SpacingScale.space160 + SpacingScale.space80).fillMaxHeight(),
            // The account footer: Log in while signed out; signed in, it opens the account's settings.
            popover = { SidebarAccountEntry(onClick = { workspaceViewModel.openSettings(SettingsDestination.Account) }) },
            // Between Help & feedback and the design system: the developer options (while the debug menu is on).
            menuItems = { com.velnoro.p3.ui.shell.devtools.DevOptionsSidebarEntry() },
            combineDetachActions = combineDetach,
            tags = tags,
        )
    }
}
