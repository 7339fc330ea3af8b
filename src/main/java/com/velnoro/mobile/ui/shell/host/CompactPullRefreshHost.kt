/*
 * Wraps page content in a compact-shell pull-to-refresh and shows the confirmation sheet a refresh
 * controller asks for. On a pull, the page calls launchRefresh, which asks the caller's action for
 * a target and hands it to the controller's refreshSources. A remembered flag keeps the indicator
 * on and blocks overlapping pulls while that runs. CompactPullRefreshSheetHost reads the
 * controller's current message and shows a scope or library sheet, and that sheet's confirm and
 * dismiss calls go back to the same controller.
 */
package com.velnoro.mobile.ui.shell.host

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import com.velnoro.p3.ui.shell.compact.refresh.CompactPullToRefresh
import com.velnoro.p3.ui.shell.compact.refresh.PullRefreshLibrarySheet
import com.velnoro.p3.ui.shell.compact.refresh.PullRefreshScopeSheet
import com.velnoro.p3.ui.shell.compact.refresh.PullRefreshTarget
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun CompactPullRefreshPage(
    action: () -> CompactPullRefreshTarget,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    showIndicator: Boolean = false,
    content: @Composable () -> Unit,
) {
    val trackListState: PullRefreshController? = com.velnoro.mobile.ui.shell.host.trackListState.current
    // Without a controller or outside the compact shell the content is shown as is.
    if (trackListState == null || ShellChromeLocals.chromeLocal.current != ShellChrome.Compact) {
        content()
        return
    }

    val scope: CoroutineScope = rememberCoroutineScope()
    // Remembered, so the flag survives recomposition; it is not a key of onRefresh because the
    // lambda always reads this same object.
    val isRefreshing: MutableState<Boolean> = remember { mutableStateOf(false) }
    // Holding the action in State lets the remembered onRefresh stay one lambda across
    // recompositions yet still call whichever action was passed last.
    val currentAction: State<() -> CompactPullRefreshTarget> = rememberUpdatedState(newValue = action)
    val onRefresh: () -> Unit = remember(scope, trackListState, currentAction) {
        { launchRefresh(scope, isRefreshing, trackListState, currentAction) }
    }

    CompactPullToRefresh(
        refreshing = isRefreshing.value,
        onRefresh = onRefresh,
        modifier = modifier,
        enabled = enabled,
        provideIndicatorState = showIndicator,
        content = content,
    )
}

@Composable
fun CompactPullRefreshSheetHost(host: PullRefreshController?) {
    // With no controller or no message, nothing is emitted and no sheet appears.
    val message: PullRefreshController.HostMessage = host?.message ?: return

    when (val refreshState: PullRefreshTarget = message.uiState) {
        is PullRefreshTarget.Scope -> {
            // Keyed on host, so a different controller gets callbacks bound to it rather than to
            // the previous one.
            val onScopeConfirm: (Boolean) -> Unit = remember(host) {
                { includeChildren: Boolean -> host.syncFromMessage(includeChildren) }
            }
            val onScopeDismiss: () -> Unit = remember(host) {
                { host.clearMessage() }
            }
            PullRefreshScopeSheet(
                target = refreshState,
                onConfirm = onScopeConfirm,
                onDismiss = onScopeDismiss,
            )
        }

        is PullRefreshTarget.Library -> {
            // Confirm forwards the selected ids and the children flag to syncSourcesById
            // unchanged.
            val onLibraryConfirm: (List<String>, Boolean) -> Unit = remember(host) {
                { selected: List<String>, includeChildren: Boolean ->
                    host.syncSourcesById(selected, includeChildren)
                }
            }
            val onLibraryDismiss: () -> Unit = remember(host) {
                { host.clearMessage() }
            }
            PullRefreshLibrarySheet(
                library = refreshState,
                onConfirm = onLibraryConfirm,
                onDismiss = onLibraryDismiss,
            )
        }
    }
}

private fun unwrapAction(state: State<() -> CompactPullRefreshTarget>): () -> CompactPullRefreshTarget = state.value

private fun isRefreshing(state: MutableState<Boolean>): Boolean = state.value

private fun setRefreshingFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun launchRefresh(
    scope: CoroutineScope,
    refreshing: MutableState<Boolean>,
    host: PullRefreshController,
    action: State<() -> CompactPullRefreshTarget>,
) {
    // Two quick pulls start only one refreshSources call, because the second sees the flag already
    // set and returns.
    if (isRefreshing(refreshing)) return
    setRefreshingFlag(refreshing, true)
    scope.launch {
        try {
            // The action is read inside the coroutine, so it reflects the newest lambda supplied
            // by recomposition.
            val requestedDialog: CompactPullRefreshTarget = unwrapAction(action)()
            host.refreshSources(target = requestedDialog, scope = scope)
        } finally {
            // Cleared in finally, so the indicator stops even if the action or refreshSources
            // throws or the coroutine is cancelled.
            setRefreshing(refreshing, false)
        }
    }
}

/**
 * Only forwards to setRefreshingFlag; both write the same state.
 */
private fun setRefreshing(state: MutableState<Boolean>, value: Boolean) {
    setRefreshingFlag(state = state, value = value)
}
