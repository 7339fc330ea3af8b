/*
 * Saves the filter editor's current state as a reusable filter. A true result from saveFilter is
 * needed for any follow-up: marking the filters saved, selecting the new filter's scope, onSaved
 * and a success message.
 */
package com.velnoro.app

import com.velnoro.app.ui.shell.library.LibraryStateHolder
import com.velnoro.p3.domain.feedback.FeedbackIntent
import com.velnoro.p3.domain.feedback.FeedbackMessage
import kotlinx.coroutines.CoroutineScope

private class SaveFilterCoroutine(
    private val payloadName: String,
    private val displayName: String,
    private val libraryState: LibraryStateHolder,
    private val onSaved: () -> Unit,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        val editorState = AppContainer.locator.services().filterState()
        // The stored payload is named payloadName, while displayName goes separately as
        // advancedName and into the message text.
        val payload = editorState.toSavedPayload().copy(name = payloadName)
        val saved = AppContainer.locator.services().trackList().saveFilter(
            advancedName = displayName,
            payload = payload,
            singleUse = false,
        )
        if (saved) {
            editorState.markCurrentFiltersSaved()
            val current = AppContainer.locator.services().trackList().folderState.value
            val newId = current.currentFilter?.id
            // Without a current filter after saving, scope selection is skipped but onSaved and
            // the message still run.
            if (newId != null) {
                libraryState.selectScope(newId)
            }
            onSaved()
            // The message id is built from displayName, so saving twice under one name reuses the
            // same id.
            AppContainer.locator.feedback().show(
                FeedbackMessage(
                    id = "filter-save:$displayName",
                    title = "“$displayName” saved",
                    autoDismiss = true,
                    intent = FeedbackIntent.Success,
                ),
            )
        }
    }
}
