/*
 * Renders the compact Library tab. CompactLibraryLayer wraps the tab in a full-size Box whose
 * graphics layer and transition input come from the page transition and the settings/details
 * flags. It then passes CompactTabStack a lambda that calls CompactLibraryPage for each
 * destination. CompactLibraryPage picks its content from the destination: the library root view,
 * the You account page, or the settings content. Each branch caches its callbacks with remember,
 * keyed on what they capture, so recomposition reuses the same lambda until those inputs change.
 */
package com.velnoro.mobile.ui.shell.host

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import com.velnoro.p3.ui.shell.about.AboutState
import com.velnoro.player.ui.shell.compact.CompactBackSwipeState
import com.velnoro.player.ui.shell.compact.CompactDestination
import com.velnoro.player.ui.shell.compact.CompactNavState
import com.velnoro.player.ui.shell.compact.CompactTrackPageTransition
import com.velnoro.player.ui.shell.compact.compactTransitionInput
import com.velnoro.app.ui.shell.compact.library.CompactYouPage
import com.velnoro.app.ui.shell.compact.library.CompactYouRow
import com.velnoro.app.ui.shell.dialogs.CombineDetachListsActions
import com.velnoro.app.ui.shell.dialogs.MergeSourceSelection
import com.velnoro.app.ui.shell.library.LibraryState
import com.velnoro.app.ui.shell.settings.LocalSettingsFocusRequester
import com.velnoro.app.ui.shell.settings.SettingsViewModel
import com.velnoro.app.ui.shell.sidebar.SidebarCounter
import com.velnoro.app.ui.shell.sidebar.SidebarState
import com.velnoro.p3.ui.shell.workspace.WorkspaceState

/** Content of the compact Library tab for the given destination (root, You or settings page). */
@Composable
private fun CompactLibraryPage(
    inputs: CompactLibraryInputs,
    navState: CompactNavState,
    libraryAction: (LibraryAction?, LibraryActionReason?) -> Unit,
    onAction: () -> Unit,
    onRow: (CompactYouRow) -> Unit,
    bottomPadding: Dp,
    settingsVisible: Boolean,
    settingsBottomPadding: Dp,
    onSelectionChanged: (LibrarySelection?) -> Unit,
    sidebarState: SidebarState,
    libraryState: LibraryState,
    workspaceState: WorkspaceState,
    onWorkspaceEvent: (Any?) -> Unit,
    combineActions: CombineDetachListsActions,
    mergeSelection: MergeSourceSelection,
    sources: List<*>,
    sidebarCounter: SidebarCounter,
    hostState: ShellHostState,
    onLibraryMove: (Any?, Any?) -> Unit,
    focusRequester: FocusRequester,
    settingsContent: (SettingsViewModel?, AboutState?, ShellAvailability?, (LibrarySelection) -> Unit, () -> Unit) -> Unit,
    settingsViewModel: SettingsViewModel,
    aboutState: AboutState,
    destination: CompactDestination?,
) {
    // Null (the tab root), Source, Folder and AllPlaylists all share the library root view. A
    // destination that matches none of the three branches composes nothing.
    if (destination == null ||
        destination is CompactDestination.Source ||
        destination is CompactDestination.Folder ||
        destination == CompactDestination.AllPlaylists
    ) {
        // The root test tag is added only when destination is null, so Source, Folder and
        // AllPlaylists pages do not carry the root's tag.
        Box(
            modifier = Modifier.fillMaxSize()
                .then(if (destination == null) Modifier.testTag("ui-shell:shell:compact-page:library-root") else Modifier),
        ) {
            // A null destination skips resolve and shows "Library". Otherwise the title comes from
            // navState for the Library tab, and falls back to "Library" when resolve or its title
            // returns null.
            val title = destination?.let { navState.resolve(it, MobileShellTab.Library)?.title } ?: "Library"
            // Keyed on destination and libraryAction, since the lambda captures both; a new lambda
            // is built only when one of them changes.
            val onBack: () -> Unit = remember(destination, libraryAction) {
                { dispatchLibraryItem(destination, libraryAction) }
            }
            // The only captured value is onSelectionChanged, so it is also the only key.
            val onDefaultSelection: () -> Unit = remember(onSelectionChanged) {
                { dispatchDefaultSelection(onSelectionChanged) }
            }
            // The scroll state comes from hostState.libraryScroll, so the scroll position is held
            // by the host rather than by this composable.
            CompactLibraryRoot(
                destination,
                title,
                onBack,
                onSelectionChanged,
                onDefaultSelection,
                sidebarState,
                libraryState.items,
                workspaceState.selection,
                onWorkspaceEvent,
                combineActions,
                mergeSelection,
                sources,
                sidebarCounter,
                hostState.libraryScroll,
                bottomPadding,
                items = inputs.libraryItems,
                counts = inputs.libraryCounts,
                onMove = onLibraryMove,
                onEvent = inputs.onLibraryEvent,
                accountState = inputs.accountState,
            )
        }
    } else if (destination == CompactDestination.You) {
        // collectAsState subscribes only when an account flow exists; otherwise accountState is
        // null.
        val accountState = inputs.accountState?.collectAsState()
        // Fall back to an empty account while no account flow is available.
        val account = accountState?.value ?: CompactYouAccount()
        // Only account is a remember key, so isSignedIn() and youConfig are read when the model is
        // built for a new account value.
        val model = remember(account) {
            buildCompactYouModel(account, inputs.isSignedIn(), inputs.youConfig)
        }
        // Uses the same "Library" fallback as the root branch when no title resolves for You.
        val title = navState.resolve(CompactDestination.You, MobileShellTab.Library)?.title ?: "Library"
        // Back here dispatches the library default and carries no destination, unlike the root
        // branch's onBack.
        val onBack: () -> Unit = remember(libraryAction) {
            { dispatchLibraryDefault(libraryAction) }
        }
        // The click handler receives the current account, so account is a key along with both
        // callbacks.
        val onRowClick: (CompactYouRow) -> Unit = remember(account, onAction, onRow) {
            { row -> handleYouRowClick(account, onAction, onRow, row) }
        }
        // Sign-in reuses onAction, the same callback handleYouRowClick receives.
        CompactYouPage(
            model,
            title,
            onBack,
            onRowClick,
            bottomPadding = bottomPadding,
            onSignIn = onAction,
        )
    } else if (destination == CompactDestination.Settings) {
        // When settingsVisible is false, the Settings destination composes nothing at all.
        if (settingsVisible) {
            // Settings are padded with settingsBottomPadding instead of the bottomPadding used by
            // the other pages.
            Box(
                modifier = Modifier.fillMaxSize()
                    .padding(bottom = settingsBottomPadding)
                    .testTag("ui-shell:shell:compact-page:settings"),
            ) {
                // Supplies focusRequester through LocalSettingsFocusRequester so nested settings
                // content can read it without passing it as a parameter.
                CompositionLocalProvider(LocalSettingsFocusRequester provides focusRequester) {
                    // libraryAction is passed through so the settings content can dispatch library
                    // actions.
                    SettingsAboutContent(settingsContent, settingsViewModel, aboutState, libraryAction)
                }
            }
        }
    }
}

/** Animated layer hosting the compact Library tab stack. */
@Composable
private fun AnimatedVisibilityScope.CompactLibraryLayer(
    showSettings: Boolean,
    showDetails: Boolean,
    transition: CompactTrackPageTransition,
    destinations: Array<CompactDestination?>,
    hostState: ShellHostState,
    holder: SaveableStateHolder,
    backSwipeState: CompactBackSwipeState,
    inputs: CompactLibraryInputs,
    navState: CompactNavState,
    libraryAction: (LibraryAction?, LibraryActionReason?) -> Unit,
    onAction: () -> Unit,
    onRow: (CompactYouRow) -> Unit,
    bottomPadding: Dp,
    settingsVisible: Boolean,
    settingsBottomPadding: Dp,
    onSelectionChanged: (LibrarySelection?) -> Unit,
    sidebarState: SidebarState,
    libraryState: LibraryState,
    workspaceState: WorkspaceState,
    onWorkspaceEvent: (Any?) -> Unit,
    combineActions: CombineDetachListsActions,
    mergeSelection: MergeSourceSelection,
    sources: List<*>,
    sidebarCounter: SidebarCounter,
    onLibraryMove: (Any?, Any?) -> Unit,
    focusRequester: FocusRequester,
    settingsContent: (SettingsViewModel?, AboutState?, ShellAvailability?, (LibrarySelection) -> Unit, () -> Unit) -> Unit,
    settingsViewModel: SettingsViewModel,
    aboutState: AboutState,
) {
    // The block applies the transition with both flags and is rebuilt only when showSettings or
    // showDetails changes.
    val layerBlock: GraphicsLayerScope.() -> Unit = remember(showSettings, showDetails) {
        { applyCompactLayerWithFlags(transition, showSettings, showDetails) }
    }
    // The graphics layer is applied before compactTransitionInput, whose state comes from
    // transition.inputState(showSettings).
    Box(
        modifier = Modifier.fillMaxSize()
            .graphicsLayer(layerBlock)
            .compactTransitionInput(transition.inputState(showSettings)),
    ) {
        // The stack is started with destinations[0], which throws if the array is empty. The
        // library lambda is called with each destination the stack renders and forwards every
        // shared input to CompactLibraryPage unchanged.
        CompactTabStack(
            MobileShellTab.Library,
            destinations[0],
            hostState,
            holder,
            "library:root",
            backSwipeState,
            library = { destination ->
                CompactLibraryPage(
                    inputs,
                    navState,
                    libraryAction,
                    onAction,
                    onRow,
                    bottomPadding,
                    settingsVisible,
                    settingsBottomPadding,
                    onSelectionChanged,
                    sidebarState,
                    libraryState,
                    workspaceState,
                    onWorkspaceEvent,
                    combineActions,
                    mergeSelection,
                    sources,
                    sidebarCounter,
                    hostState,
                    onLibraryMove,
                    focusRequester,
                    settingsContent,
                    settingsViewModel,
                    aboutState,
                    destination,
                )
            },
        )
    }
}
