package com.velnoro.app.ui.shell.sidebar

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.music.ui.designsystem.icons.TangleSemanticIcon
import com.velnoro.p3.ui.screens.tracks.uimodel.SidebarUiModel
import com.velnoro.p3.ui.shell.workspace.ShellWorkspace
import com.velnoro.p3.ui.testtags.TestTags

/**
 * Sidebar state made available to nested rows; null when none is provided.
 */
internal val LocalSidebarStyle = staticCompositionLocalOf<SidebarState.Ready?> { null }

/** Sync row action — opens the sync & resolve workspace. */
private fun emitSyncRoute(onAction: (SidebarAction) -> Unit) {
    onAction(SidebarAction.OpenWorkspace(workspace = ShellWorkspace.SyncAndResolve))
}

/** Settings row action — opens the settings dialog. */
private fun emitHomeRoute(onAction: (SidebarAction) -> Unit) {
    onAction(SidebarAction.OpenSettingsDialog)
}

/** Design-system row action — opens the gallery workspace. */
private fun emitDesignSystemRoute(onAction: (SidebarAction) -> Unit) {
    onAction(SidebarAction.OpenWorkspace(workspace = ShellWorkspace.DesignSystemGallery))
}

/** Route inbox action — selects the "All" row. */
private fun emitInboxRoute(onAction: (SidebarAction) -> Unit) {
    // "inbox:all" is the item id this route emits, so the inbox route always lands on the All row.
    onAction(SidebarAction.SelectLibraryItem(itemId = "inbox:all"))
}

/** Reports library item selections before forwarding every action. */
private fun forwardSidebarAction(
    onItemSelected: (String, Boolean) -> Unit,
    additive: Boolean,
    onAction: (SidebarAction) -> Unit,
    action: SidebarAction,
) {
    // The selection callback runs before the action is forwarded, and only for library item
    // selections; every other action goes straight to onAction.
    if (action is SidebarAction.SelectLibraryItem) {
        onItemSelected(action.itemId, additive)
    }
    onAction(action)
}

/** Rows of the workspace section: library, inbox, hidden tracks, sync, settings, help and design system. */
@Composable
private fun ColumnScope.WorkspaceRowsContent(
    librarySource: SidebarUiModel.SourceRow?,
    selectedWorkspace: ShellWorkspace,
    selectedKey: String?,
    onAction: (SidebarAction) -> Unit,
    dragInteraction: SidebarUiModel.DragInteraction,
    hiddenTracks: SidebarUiModel.SourceRow?,
    syncStatus: SyncStatus,
    settingsFocusRequester: FocusRequester?,
    extraContent: (@Composable () -> Unit)?,
    showDesignSystem: Boolean,
) {
    if (librarySource != null) {
        LibrarySourceRow(
            librarySource,
            selectedWorkspace == ShellWorkspace.Library && selectedKey == librarySource.id,
            onAction,
        )
    }
    InboxSidebarRow(selectedKey, selectedWorkspace, dragInteraction, onAction)
    if (hiddenTracks != null) {
        TangleNavItem(
            item = NavItemRowState(
                item = NavItem(
                    label = hiddenTracks.label,
                    icon = sidebarIcon(TangleSemanticIcon.EyeSlash),
                    selected = selectedWorkspace == ShellWorkspace.Library && selectedKey == "hidden:tracks",
                    id = "hidden:tracks",
                    countLabel = hiddenTracks.countLabel,
                    testTag = TestTags.sidebarItem("hidden:tracks"),
                ),
                dragInteraction = dragInteraction,
            ),
            callbacks = NavItemCallbacks(onClick = remember(onAction) { { emitHiddenTracksRoute(onAction) } }),
        )
    }

    val sidebarState = LocalSidebarStyle.current
    // A missing sidebar state counts as sync available; only an explicit false disables it.
    val status = resolveSyncStatus(syncStatus, sidebarState?.isSyncAvailable != false)
    // With no sidebar state present, the sync row is never shown as busy.
    val syncing = sidebarState?.isSyncing ?: false
    val syncIcon = sidebarIcon(TangleSemanticIcon.ArrowsClockwise)
    // The sync row stays highlighted across all three sync workspaces, so review and conflicts
    // still read as part of sync and resolve.
    val syncSelected = selectedWorkspace == ShellWorkspace.SyncAndResolve ||
        selectedWorkspace == ShellWorkspace.SyncReview ||
        selectedWorkspace == ShellWorkspace.SyncConflicts
    val pendingCount = status.pendingCount
    // The count badge is only shown when the status allows it and there is something pending.
    val countLabel = pendingCount
        .takeIf { status.showsCount && pendingCount > 0 }
        ?.let { formatCount(it.toLong()) }
    TangleNavItem(
        item = NavItemRowState(
            item = NavItem(
                label = "Sync & resolve",
                icon = syncIcon,
                selected = syncSelected,
                countLabel = countLabel,
                testTag = TestTags.sidebarItem("workspace:sync-&-resolve"),
            ),
            isBusy = syncing,
            indicator = status.indicator,
            dragInteraction = dragInteraction,
        ),
        callbacks = NavItemCallbacks(onClick = remember(onAction) { { emitSyncRoute(onAction) } }),
    )

    // The settings row has no selected state; it opens a dialog and leaves the current workspace
    // unchanged.
    TangleNavItem(
        item = NavItemRowState(
            item = NavItem(
                label = "Settings",
                icon = sidebarIcon(AppIcons.settings, AppIcons.settingsActive),
                testTag = TestTags.sidebarItem("workspace:settings"),
            ),
            dragInteraction = dragInteraction,
        ),
        callbacks = NavItemCallbacks(onClick = remember(onAction) { { emitHomeRoute(onAction) } }),
        modifier = if (settingsFocusRequester != null) {
            Modifier.focusRequester(settingsFocusRequester)
        } else {
            Modifier
        },
    )

    // The help row is drawn by the hover menu's content lambda, so its click handler and hover
    // state come from the menu rather than from onAction.
    SidebarHoverMenu(
        "help-feedback",
        HelpFeedbackMenu.items,
        Modifier.fillMaxWidth(),
    ) { hovered, onClick ->
        val icon = sidebarIcon(AppIcons.help)
        // A null visual state leaves the row's own default styling in place; Hover is forced only
        // while the menu reports the pointer over it.
        val visualState = if (hovered) SidebarNavItemVisualState.Hover else null
        val testTag = TestTags.sidebarItem("workspace:help-feedback")
        TangleNavItem(
            item = NavItemRowState(
                item = NavItem(
                    label = "Help & feedback",
                    icon = icon,
                    testTag = testTag,
                    visualState = visualState,
                ),
                dragInteraction = dragInteraction,
            ),
            callbacks = NavItemCallbacks(onClick = onClick),
        )
    }

    // Extra content, when given, is placed between help and design system, after the fixed
    // workspace rows.
    extraContent?.let { WorkspaceExtraRow(it) }

    if (showDesignSystem) {
        TangleNavItem(
            item = NavItemRowState(
                item = NavItem(
                    label = "Design system",
                    icon = sidebarIcon(AppIcons.designSystem, AppIcons.designSystemActive),
                    selected = selectedWorkspace == ShellWorkspace.DesignSystemGallery,
                    testTag = TestTags.sidebarItem("workspace:design-system"),
                ),
                dragInteraction = dragInteraction,
            ),
            callbacks = NavItemCallbacks(onClick = remember(onAction) { { emitDesignSystemRoute(onAction) } }),
        )
    }
}

/** Row shown as the anchor of the developer options hover menu. */
@Composable
private fun DeveloperOptionsNavItem(
    icon: SidebarIcon.Vector,
    testTag: String,
    dragInteraction: SidebarUiModel.DragInteraction,
    hovered: Boolean,
    onClick: () -> Unit,
) {
    TangleNavItem(
        item = NavItemRowState(
            item = NavItem(
                label = "Developer options",
                icon = icon,
                testTag = testTag,
                visualState = if (hovered) SidebarNavItemVisualState.Hover else null,
            ),
            dragInteraction = dragInteraction,
        ),
        callbacks = NavItemCallbacks(onClick = onClick),
    )
}
