/*
 * Shows the inbox handle settings screen backed by an injected InboxViewModel. It triggers one
 * refresh, collects the handle state and the typed draft as Compose state, merges the draft into
 * the state, and forwards each user action to a view-model method.
 */
package com.velnoro.p3.ui.shell.settings.actions

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import com.velnoro.app.ui.shell.inbox.HandleSettingsActions
import com.velnoro.app.ui.shell.inbox.HandleSettingsState
import com.velnoro.app.ui.shell.inbox.InboxViewModel
import com.velnoro.app.ui.shell.inbox.InboxHandleSettings
import org.koin.compose.koinInject

@Composable
fun renderInboxPage(modifier: Modifier = Modifier, viewModel: InboxViewModel = koinInject()) {
    // Keyed on Unit, so refresh runs once when this enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.refresh() }
    val inboxState = viewModel.handleStateFlow.collectAsState()
    val draftText = viewModel.handleInputFlow.collectAsState()
    // Reading both values during composition makes an emission from either flow recompose this
    // function; the draft from its own flow overrides the state's draft field.
    val inboxStateWithDraft = readInboxState(inboxState).copy(draft = readDraftText(draftText))

    InboxHandleSettings(
        state = inboxStateWithDraft,
        actions =
            HandleSettingsActions(
                onDraftChange = viewModel::setHandleInput,
                onChoose = viewModel::claimHandle,
                onTurnOff = viewModel::askDisableHandle,
                onConfirmTurnOff = viewModel::disableHandle,
                onCancelTurnOff = viewModel::cancelDisableHandle,
            ),
        modifier = modifier,
    )
}

private fun readInboxState(state: State<HandleSettingsState>) = state.value

private fun readDraftText(state: State<String>) = state.value
