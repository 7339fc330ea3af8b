package com.velnoro.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.velnoro.p3.api.inbox.InboxEntry
import com.velnoro.app.ui.screens.sources.FileSourceEditHost
import com.velnoro.app.ui.screens.sources.FileSourceImportHost
import com.velnoro.app.ui.shell.inbox.InboxCompactHeaderActions
import com.velnoro.app.ui.shell.inbox.InboxEntryMapper
import com.velnoro.app.ui.shell.library.UnsavedTrackAlsoAvailableOn
import com.velnoro.ui.shell.inspector.syncResolveContent

/**
 * Composable lambdas hoisted to singletons.
 *
 * The lambdas themselves are thin wrappers: each looks up the relevant ViewModel via
 * [AppContainer.locator] and forwards.
 */
object AppComposableSingletons {
    /**
     * Looks up the cached image for the entry and renders [UnsavedTrackAlsoAvailableOn]
     * when the entry maps to an unsaved track.
     */
    val inboxEntryLambda: @Composable (InboxEntry) -> Unit = { entry ->
        val cachedItemForEntry = AppContainer.locator.inboxViewModel().getImage(entry.id)
        val unsavedTrack =
            remember(entry.id, cachedItemForEntry) {
                // Keyed on both the entry id and the cached image, so the mapping is redone when
                // the image for the same entry changes, and a stale result is never kept.
                InboxEntryMapper.fromSingleTrack(entry, cachedItemForEntry)
            }
        if (unsavedTrack != null) {
            // Nothing is drawn when the mapper returns null, so entries that do not map to an
            // unsaved track take no space here.
            UnsavedTrackAlsoAvailableOn(
                track = unsavedTrack,
                preferences = AppContainer.locator.preferences(),
                sources = AppContainer.locator.inboxViewModel().getSources(entry.id),
            )
        }
    }

    /** Row content with the inbox header actions. */
    val rowScopeLambda: @Composable RowScope.() -> Unit = {
        InboxCompactHeaderActions(AppContainer.locator.inboxViewModel())
    }

    /** Wraps [FileSourceImportHost] with the sources view model. */
    val sourceToggleLambda: @Composable (Boolean, () -> Unit) -> Unit = { active, onClose ->
        FileSourceImportHost(
            active = active,
            vm = AppContainer.locator.sourcesViewModel(),
            onClose = onClose,
        )
    }

    /** Editor for a file source, given its id. */
    val sourceItemLambda: @Composable (Long?, () -> Unit) -> Unit = { sourceId, onStop ->
        FileSourceEditHost.FileSourceEdit(
            sourceId = sourceId,
            vm = AppContainer.locator.sourcesViewModel(),
            fileSourceType = AppContainer.locator.preferences().fileSourceType(),
            onStop = onStop,
        )
    }

    /**
     * Holding the lambda in a singleton gives callers the same instance on every recomposition, so
     * passing it as a parameter does not make the receiver see a changed argument. Every lambda
     * here reads the locator when it runs, not when it is created.
     */
    val inspectorLambda: @Composable () -> Unit = {
        syncResolveContent()
    }
}
