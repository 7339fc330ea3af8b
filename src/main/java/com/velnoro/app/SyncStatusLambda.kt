/*
 * Collects the background sync service's per-source state maps and turns each source's state
 * changes into feedback messages shown or dismissed through AppContainer.feedbackSink. For every
 * source in each emitted map, the previous state is read from syncStates by source id, used to
 * decide whether a message is new, then overwritten at the end of the loop body. A disconnected
 * pause shows a sticky reconnect prompt, a confirmation pause shows a sticky retry error, and
 * syncing or completion clears those messages. cancelledIds carries a cancellation across
 * emissions so the next completion for that source skips the up-to-date notice.
 */
package com.velnoro.app

import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.feedback.FeedbackIcon
import com.velnoro.p3.domain.feedback.FeedbackIntent
import com.velnoro.p3.domain.feedback.FeedbackMessage
import com.velnoro.p3.domain.feedback.FeedbackMessages
import com.velnoro.p3.domain.feedback.SyncChangeDetector
import com.velnoro.p3.domain.sync.BackgroundSyncService
import com.velnoro.p3.platform.sync.SyncState
import com.velnoro.p3.platform.sync.SyncStateHelper
import com.velnoro.p3.ui.shell.feedback.UpToDateFeedbackFactory
import com.velnoro.app.ui.shell.library.TrackListHelpers
import com.velnoro.app.ui.shell.settings.SourceReconnectActions
import kotlinx.coroutines.CoroutineScope

/**
 * Suspends for as long as syncStates() keeps emitting; syncStates and cancelledIds belong to the
 * caller and are mutated in place, so the caller sees the latest stored states.
 */
suspend fun CoroutineScope.runSyncCollection(
    service: BackgroundSyncService,
    syncStates: MutableMap<Long, SyncState>,
    cancelledIds: MutableSet<Long>,
    reconnectActions: SourceReconnectActions,
    onEdit: (Source) -> Unit,
    onRetry: (Source) -> Unit,
) {
    service.syncStates().collect { states ->
        for ((source, state) in states) {
            val id = source.id
            // old is null the first time a source id appears, and that null is what isNewlyPaused
            // receives as the previous state.
            val old = syncStates[id]
            if (state is SyncState.PausedState.DisconnectedState) {
                // The prompt is shown only when isNewlyPaused accepts the new and previous states,
                // and it is built with dismissOnAction false and isSticky true.
                if (SyncChangeDetector.isNewlyPaused(state, old)) {
                    AppContainer.feedbackSink.show(
                        FeedbackMessage(
                            key = FeedbackMessages.syncKey(id),
                            title = "Reconnect ${source.displayName}",
                            body = "Reconnect to keep this source in sync.",
                            isSticky = true,
                            actionLabel = "Reconnect",
                            onAction = {
                                reconnectActions.onReconnect(TrackListHelpers.kindOfSource(source))
                            },
                            dismissOnAction = false,
                            accent = FeedbackIntent.Primary,
                            icon = FeedbackIcon.Reconnect,
                        ),
                    )
                }
            } else {
                // Any state other than a disconnected pause clears the reconnect prompt under
                // syncKey, so it goes away once the source leaves that state.
                AppContainer.feedbackSink.dismiss(FeedbackMessages.syncKey(id))
            }
            when (state) {
                is SyncState.PausedState.ConfirmationState -> {
                    if (SyncChangeDetector.isNewlyPaused(state, old)) {
                        // File sources get a fileErrorKey message with a null body and an Edit
                        // source secondary action; every other source gets a failedKey message
                        // whose body names the source and has no secondary action.
                        val key = if (source is Source.File) {
                            FeedbackMessages.fileErrorKey(id)
                        } else {
                            FeedbackMessages.failedKey(id)
                        }
                        // Clears any reconnect prompt for this source before the retry error is
                        // shown.
                        AppContainer.feedbackSink.dismiss(FeedbackMessages.syncKey(id))
                        AppContainer.feedbackSink.show(
                            FeedbackMessage(
                                key = key,
                                title = if (source is Source.File) {
                                    "Couldn\u2019t access \u201c${source.name}\u201d folder"
                                } else {
                                    "Sync failed"
                                },
                                body = if (source is Source.File) {
                                    null
                                } else {
                                    "Couldn\u2019t sync with ${source.displayName}."
                                },
                                isSticky = true,
                                actionLabel = "Retry",
                                onAction = { onRetry(source) },
                                secondaryActionLabel = if (source is Source.File) "Edit source" else null,
                                onSecondaryAction = if (source is Source.File) {
                                    { onEdit(source) }
                                } else {
                                    null
                                },
                                dismissOnAction = false,
                                accent = if (source is Source.File) FeedbackIntent.Primary else FeedbackIntent.Secondary,
                                icon = FeedbackIcon.Error,
                            ),
                        )
                    }
                }
                is SyncState.Cancelled -> {
                    // Recording the id lets the next CompletedState for this source skip the
                    // up-to-date notice; any message under cancelKey is cleared at once.
                    cancelledIds.add(id)
                    AppContainer.feedbackSink.dismiss(FeedbackMessages.cancelKey(id))
                }
                is SyncState.CompletedState -> {
                    AppContainer.feedbackSink.dismiss(FeedbackMessages.syncKey(id))
                    AppContainer.feedbackSink.dismiss(FeedbackMessages.failedKey(id))
                    AppContainer.feedbackSink.dismiss(FeedbackMessages.fileErrorKey(id))
                    // remove returns true only if a cancellation was recorded and consumes it, so
                    // one cancel suppresses at most one completion notice.
                    val wasCancelled = cancelledIds.remove(id)
                    // The rekordbox exclusion applies only while enabledFlow holds true at the
                    // moment this line runs; its value is read once here, not observed.
                    val rekordboxSourced = source is Source.Rekordbox &&
                        AppContainer.featureGate.enabledFlow.value
                    // isLinked is consulted only for sources not already excluded as
                    // rekordbox-sourced.
                    val linkedSource = !rekordboxSourced && AppContainer.sourceRegistry.isLinked(source)
                    // The up-to-date notice needs all five conditions: no recorded cancel, not
                    // rekordbox-sourced, not linked, isFinished false for this state, and a
                    // previous state of Syncing; for example, Cancelled, then Syncing, then
                    // Completed shows nothing, because the cancel recorded on the first step is
                    // still in cancelledIds.
                    if (!wasCancelled && !rekordboxSourced && !linkedSource &&
                        !SyncStateHelper.isFinished(state) &&
                        old is SyncState.Syncing
                    ) {
                        AppContainer.feedbackSink.show(
                            UpToDateFeedbackFactory.create(source),
                        )
                    }
                }
                is SyncState.Syncing -> {
                    // Starting a sync clears the reconnect, failure and file-error messages for
                    // this source, so a retry removes the stale error.
                    AppContainer.feedbackSink.dismiss(FeedbackMessages.syncKey(id))
                    AppContainer.feedbackSink.dismiss(FeedbackMessages.failedKey(id))
                    AppContainer.feedbackSink.dismiss(FeedbackMessages.fileErrorKey(id))
                }
                else -> Unit
            }
            // Stored after handling so the next emission compares against this state; it is
            // written for every state, including those that fall to the else branch.
            syncStates[id] = state
        }
    }
}
