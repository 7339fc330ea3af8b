/*
 * Shows a modal dialog for creating a playlist or tag on one or more sources, and runs the
 * creation. CreateListDialogHost loads the incoming request into CreateListDialogController and
 * renders TangleCreateListDialog from the controller's state flow. It routes every edit back to
 * controller methods, so the dialog itself holds nothing but focus. Pressing Create starts
 * launchCreateList in the host's coroutine scope, which calls controller.createList, reports the
 * outcome through onMessage and the feedback sink, and closes the dialog. A partial failure posts
 * an error with a Retry action that runs creation again for only the failed source ids.
 */
package com.velnoro.app.ui.shell.dialogs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import com.velnoro.p3.domain.feedback.FeedbackIntent
import com.velnoro.p3.domain.feedback.FeedbackMessage
import com.velnoro.p3.domain.feedback.FeedbackSink
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleDialog
import com.velnoro.p3.ui.designsystem.components.TangleDialogBodyMode
import com.velnoro.p3.ui.designsystem.components.TangleDialogFooter
import com.velnoro.p3.ui.designsystem.components.TangleDialogHeader
import com.velnoro.p3.ui.designsystem.components.TangleDialogWidth
import com.velnoro.p3.ui.designsystem.components.TangleInputGroup
import com.velnoro.p3.ui.designsystem.components.TangleInputOption
import com.velnoro.p3.ui.designsystem.components.TangleInputOptionType
import com.velnoro.p3.ui.designsystem.components.TangleInputText
import com.velnoro.p3.ui.designsystem.components.TangleLeadingText
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.components.TangleTooltip
import com.velnoro.p3.ui.designsystem.components.TangleTooltipArea
import com.velnoro.p3.ui.designsystem.components.TanglePopoverCheckboxItem
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.app.ui.shell.library.TrackListHelpers
import com.velnoro.p3.ui.tags.ListPresentationKind
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/**
 * Stateless view: every value shown comes from state and every change leaves through a callback,
 * so the caller decides what each edit does.
 */
@Composable
fun TangleCreateListDialog(
    state: CreateListDialogState,
    onDismiss: () -> Unit,
    onKindChange: (ListPresentationKind) -> Unit,
    onNameChange: (String) -> Unit,
    onToggleSource: (Long) -> Unit,
    onCreate: () -> Unit
) {
    // One requester is handed to both the dialog and the name field, so the effect below, which
    // runs once each time the dialog enters composition, puts the cursor in the name field on
    // open.
    val initialFocus = remember { FocusRequester() }
    LaunchedEffect(Unit) { initialFocus.requestFocus() }
    // Lowercased once and reused in the Create button and in the disabled-row reason; for Tag this
    // gives "Create tag" and "Can't accept tags". Any kind other than Playlist or Tag throws here,
    // before anything is drawn.
    val typeLabel = state.kind.presentationKindLabel().lowercase()
    TangleDialog(
        header = TangleDialogHeader(title = "Create list", subtitle = "Choose a list type, name it, and select where to create it."),
        onDismissRequest = onDismiss,
        focusRequester = initialFocus,
        width = TangleDialogWidth.Standard,
        bodyMode = TangleDialogBodyMode.Inset,
        footer = TangleDialogFooter(primaryLabel = "Create $typeLabel", onPrimary = onCreate, primaryEnabled = state.canSubmit, primaryLoading = state.isSubmitting, dismissLabel = "Cancel", onDismiss = onDismiss)
    ) {
        Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.large)) {
            TangleInputGroup(fullWidth = true) {
                // The radios stay exclusive because each compares state.kind rather than keeping
                // local selection; clicking one only reports the kind, and the mark moves when the
                // controller updates state.
                TangleInputOption(type = TangleInputOptionType.Radio, checked = state.kind == ListPresentationKind.Playlist, onChange = { onKindChange(ListPresentationKind.Playlist) }, label = "Playlist", description = "Keeps track order and can include the same track more than once.", fillWidth = true)
                TangleInputOption(type = TangleInputOptionType.Radio, checked = state.kind == ListPresentationKind.Tag, onChange = { onKindChange(ListPresentationKind.Tag) }, label = "Tag", description = "Groups tracks without order or duplicate entries.", fillWidth = true)
            }
            // Clearing reuses onNameChange with an empty string, so the controller sees a clear as
            // an ordinary edit.
            TangleInputText(value = state.name, onValueChange = onNameChange, onClear = { onNameChange("") }, placeholder = if (state.kind == ListPresentationKind.Playlist) "Playlist name" else "Tag name", leadingText = TangleLeadingText.DefaultMedium, modifier = Modifier.focusRequester(initialFocus), supportingText = null, accessibleLabel = "List name", isError = false)
            Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.medium)) {
                TangleText("Create on", style = TangleDesignSystem.typography.caption, color = DesignColors.DarkPrimary.tone8)
                Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.small)) {
                    state.sourceOptions.forEach { option ->
                        val reason = "Can't accept ${typeLabel}s"
                        // Disabled rows also carry the reason as a state description, so screen
                        // readers announce what the tooltip shows visually.
                        val rowModifier = if (option.creationTarget == null) Modifier.semantics { stateDescription = reason } else Modifier
                        val row = @Composable {
                            // For disabled rows, onCheckedChange is null and enabled is false, so
                            // they have no click handler, but their check mark still follows
                            // selectedSourceIds. The test tag embeds the source id, e.g.
                            // create-list-source:42.
                            TanglePopoverCheckboxItem(
                                checked = option.source.id in state.selectedSourceIds,
                                onCheckedChange = if (option.creationTarget == null) null else { { onToggleSource(option.source.id) } },
                                label = option.label,
                                modifier = rowModifier,
                                kind = TrackListHelpers.kindOfSource(option.source),
                                enabled = option.creationTarget != null,
                                testTag = "create-list-source:${option.source.id}"
                            )
                        }
                        // Sources that cannot hold this kind of list are shown disabled with an explanatory tooltip.
                        if (option.creationTarget == null) {
                            TangleTooltipArea(tooltip = { TangleTooltip(reason) }, content = row)
                        } else row()
                    }
                }
            }
        }
    }
}

/**
 * Shows the dialog only while request is non-null; the controller outlives the dialog, so its
 * state is loaded and cleared around each request.
 */
@Composable
fun CreateListDialogHost(request: CreateListRequest?, controller: CreateListDialogController, onDismiss: () -> Unit, onMessage: (CreateListSubmissionResult) -> Unit = {}, feedbackSink: FeedbackSink = koinInject()) {
    val state by controller.state.collectAsState()
    val scope = rememberCoroutineScope()
    // Keyed on request: when it changes, the old request's onDispose resets the controller before
    // the new request is applied, and a change to null resets it and hides the dialog. The null
    // checks stop a null request from resetting state it never loaded.
    DisposableEffect(request) { if (request != null) controller.applyRequest(request); onDispose { if (request != null) controller.reset() } }
    if (request != null) TangleCreateListDialog(
        state = state,
        onDismiss = onDismiss,
        onKindChange = controller::setType,
        onNameChange = controller::setName,
        onToggleSource = controller::toggleSource,
        onCreate = { launchCreateList(controller, scope, onMessage, feedbackSink, onDismiss, request, dismissOnSuccess = true) }
    )
}

/**
 * selectedSourceIds is null on the first attempt and holds the failed ids on a retry. The state
 * default is read when this function is called, not when the coroutine runs, so the snapshot is
 * fixed at the moment of the click and later changes to controller.state do not alter what a retry
 * sends.
 */
private fun launchCreateList(
    controller: CreateListDialogController,
    scope: CoroutineScope,
    onMessage: (CreateListSubmissionResult) -> Unit,
    feedbackSink: FeedbackSink,
    onDismiss: () -> Unit,
    request: CreateListRequest,
    selectedSourceIds: Set<Long>? = null,
    dismissOnSuccess: Boolean,
    state: CreateListDialogState = controller.state.value
) {
    scope.launch {
        val result = controller.createList(request = request, sourceIds = selectedSourceIds, state = state)
        // Nothing is reported when createList made no attempt; otherwise onMessage receives every
        // result, whether it succeeded or failed.
        if (result.attempted) {
            onMessage(result)
            // The id joins kind and name, e.g. list-creation:Playlist:Mixes, so the success and
            // failure posts for the same list share one id.
            val messageId = "list-creation:${result.type.name}:${result.name}"
            if (result.failedSourceIds.isEmpty()) feedbackSink.post(FeedbackMessage(messageId, "“${result.name}” created", autoDismiss = true, intent = FeedbackIntent.Success))
            // Retry only the sources that failed, keeping the original dialog state and leaving the dialog open.
            else feedbackSink.post(FeedbackMessage(messageId, "Couldn’t create “${result.name}”", persistent = true, actionLabel = "Retry", onAction = { launchCreateList(controller, scope, onMessage, feedbackSink, onDismiss, request, result.failedSourceIds, false, state) }, intent = FeedbackIntent.Error))
        }
        // Runs after createList returns whenever the flag is set, regardless of whether anything
        // was attempted or failed; retries pass false, so they never call onDismiss.
        if (dismissOnSuccess) onDismiss()
    }
}

/**
 * Only Playlist and Tag have labels; error throws IllegalStateException for any other kind, so
 * only these two kinds can be rendered by the dialog.
 */
private fun ListPresentationKind.presentationKindLabel(): String = when (this) {
    ListPresentationKind.Playlist -> "Playlist"
    ListPresentationKind.Tag -> "Tag"
    else -> error("Unsupported create-list presentation kind: $this")
}
