/*
 * Deletes a saved filter by name and reports the outcome through the controller's feedback
 * channels. It loads the filter first, deletes it through the repository, then shows an undo
 * message whose action can restore the captured filter. If any step throws, it shows an error
 * message whose retry reruns the whole delete through the controller's deleteFilter. If no filter
 * has that name, nothing happens.
 */
package com.velnoro.app.ui.shell.sidebar

import com.velnoro.p3.domain.feedback.FeedbackIntent
import com.velnoro.p3.domain.feedback.FeedbackMessage
import com.velnoro.p3.domain.feedback.FeedbackMessages
import com.velnoro.p3.domain.undo.SnackbarPresenter
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope

internal class DeleteFilterRunner(
    private val controller: ShellSidebarController,
    private val name: String,
    private val showUndo: Boolean,
    private val onDone: () -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The filter is captured before deletion so the undo action can restore it and the
        // messages can show its label. A missing name returns without any message.
        val existing = controller.filterRepository.load().firstOrNull { it.name == name } ?: return
        // runCatching also catches failures from SnackbarPresenter.show, not just from delete.
        // CancellationException is rethrown below so a cancelled coroutine is not reported as a
        // failed delete.
        runCatching {
            controller.filterRepository.delete(name)
            // With showUndo true, the text names the label and the message lasts 6000 ms. With
            // false, the text is generic and the duration is null.
            SnackbarPresenter.show(
                host = controller.snackbar,
                sink = controller.feedback,
                scope = controller.appScope,
                action = DeleteFilterUndoAction(name, controller, existing, onDone),
                message = FeedbackMessage(
                    key = FeedbackMessages.keyFor(name),
                    text = if (showUndo) "Deleted “${existing.label}”" else "Filter deleted",
                    progress = 0f,
                    isError = false,
                    actionLabel = "Undo",
                    showDismiss = true,
                    durationMillis = if (showUndo) 6_000L else null,
                    intent = FeedbackIntent.Undo,
                ),
            )
        }.onFailure { error ->
            if (error is CancellationException) throw error
            // This error message uses the same key as the undo message, and Retry passes the
            // original name, showUndo and onDone back to deleteFilter.
            controller.feedback.show(
                FeedbackMessage(
                    key = FeedbackMessages.keyFor(name),
                    text = "Couldn’t delete “${existing.label}”",
                    isError = true,
                    actionLabel = "Retry",
                    intent = FeedbackIntent.Retry,
                    action = { controller.deleteFilter(name, showUndo, onDone) },
                ),
            )
        }
    }
}
