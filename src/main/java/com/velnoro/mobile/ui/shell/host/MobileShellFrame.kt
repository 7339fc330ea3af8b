package com.velnoro.mobile.ui.shell.host

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.zIndex
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.player.ui.shell.compact.CompactDestination
import com.velnoro.player.ui.shell.compact.LocalCollapsingHeaderState
import com.velnoro.player.ui.shell.compact.rememberCompactCollapsingHeaderState
import com.velnoro.app.ui.shell.sidebar.SidebarScopeResolver
import com.velnoro.app.ui.shell.sidebar.SidebarState
import com.velnoro.p3.ui.shell.workspace.ShellWorkspace

/**
 * Fixed scope ids get fixed labels without asking the resolver. Any other id uses the resolved
 * title, and a blank title falls back to "Library".
 */
fun sidebarLabel(
    state: SidebarState,
    scopeId: String,
): String = when (scopeId) {
    "capture:all" -> "Captured"
    "inbox:all" -> "Chorus feed"
    "hidden:tracks" -> "Hidden tracks"
    "source:all" -> "All tracks"
    else -> SidebarScopeResolver.resolveScope(state, scopeId).title.ifBlank { "Library" }
}

/**
 * A null destination is never capture or inbox. Provider-specific capture scopes match by the
 * "capture:provider:" prefix, not by exact id.
 */
private fun CompactDestination.Tracks?.isCaptureOrInbox(): Boolean =
    this != null &&
        (itemId == "capture:all" || itemId == "inbox:all" || itemId.startsWith("capture:provider:"))

@Composable
private fun CompactSearchEverywherePage(
    isActive: Boolean,
    tabBarHeight: Dp,
    content: @Composable () -> Unit,
) {
    val p1Background = DesignColors.ContrastTheme.ContrastPrimary.tone1

    Box(
        modifier = Modifier
            .fillMaxSize()
            .zIndex(0.5f)
            .then(
                if (!isActive) {
                    // Inactive: measured at zero size and hidden from semantics.
                    Modifier
                        .layout { measurable, constraints ->
                            measurable.measure(constraints)
                            // Children are still measured against the incoming constraints so
                            // their state and layout survive, but a 0x0 layout means the page
                            // takes no space and draws nothing while the search stays composed.
                            layout(0, 0) {}
                        }
                        .clearAndSetSemantics {}
                } else {
                    Modifier
                },
            )
            .background(p1Background)
            .compactTopInsetPadding()
            .windowInsetsPadding(WindowInsets.ime.only(WindowInsetsSides.Bottom))
            .testTag("ui-shell:shell:compact-page:search-everywhere"),
    ) {
        // Content gets the tab bar height this way so it can leave room for the bar without the
        // value being passed down through its parameters.
        CompositionLocalProvider(LocalCompactTabBarHeight provides tabBarHeight) {
            content()
        }
    }
}

@Composable
private fun CompactSyncResolvePage(
    content: @Composable () -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .testTag("ui-shell:shell:compact-page:sync-resolve"),
    ) {
        content()
    }
}

/**
 * Hosts a nested sync resolve page with its own collapsing header state from
 * `rememberCompactCollapsingHeaderState()`. Two slots:
 *   - [LocalCollapsingHeaderState] is provided for [content].
 *   - [body] is composed inside a [Box] that carries `Modifier.nestedScroll(state.connection)`.
 */
@Composable
private fun CompactNestedSyncResolvePage(
    content: @Composable () -> Unit,
    body: @Composable () -> Unit,
    testTag: String,
) {
    // This header state is local to the nested page, so its collapse offset is separate from the
    // enclosing shell's state and is reset when this page leaves composition.
    val state = rememberCompactCollapsingHeaderState()
    Column(
        modifier = Modifier
            .fillMaxSize()
            .testTag(testTag),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        CompositionLocalProvider(LocalCollapsingHeaderState provides state) {
            content()
        }
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .nestedScroll(state.connection),
        ) {
            body()
        }
    }
}

/**
 * Only ResolveDuplicates and CombineLists have compact destinations. Every other workspace is
 * dropped, so the result can be shorter than the input or empty.
 */
private fun List<ShellWorkspace>.toCompactItems(): List<CompactDestination> = this
    .mapNotNull { workspace ->
        when (workspace) {
            ShellWorkspace.ResolveDuplicates -> CompactDestination.ResolveDuplicates
            ShellWorkspace.CombineLists -> CompactDestination.CombineLists
            else -> null
        }
    }
