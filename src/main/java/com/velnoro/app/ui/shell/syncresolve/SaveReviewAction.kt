package com.velnoro.app.ui.shell.syncresolve

import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.logging.AppLogger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update
import kotlin.jvm.internal.Ref

/** Runs the save action, folds it into the overlay, and refreshes what it touched. */
internal class SaveReviewAction(
    private val block: suspend () -> String?,
    val label: String,
    private val opener: ChangeReviewOpener,
    private val source: Source,
    private val item: ResolveAction,
    private val savedId: Ref.LongRef
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        // block returns null on success or a message on failure; a thrown exception is logged and
        // becomes the action's label as the message.
        val resolveFailure = try { block() } catch (exception: Exception) {
            // Cancellation is rethrown so a cancelled coroutine stops instead of being shown as a
            // failed save.
            if (exception is CancellationException) throw exception
            AppLogger.instance().error(TAG, exception) { "Couldn't save a change review action" }
            label
        }
        // No message means the save went through; a message drops the entry and is shown.
        opener.overlayFlow.update { overlay ->
            if (resolveFailure == null) overlay.markSaved(savedId.element) else overlay.removeEntry(savedId.element)
        }
        if (resolveFailure != null) opener.uiStateFlow.update { it.copy(message = resolveFailure) }
        // Reload the source, then refresh its items for the action's tag.
        opener.reloadSource(source)
        opener.refreshSourceItems(source, trackLists = false, activeTagIds = setOf(item.tagIdAtSource))
    }

    private companion object {
        const val TAG = "ChangeReviewViewModel"
    }
}
