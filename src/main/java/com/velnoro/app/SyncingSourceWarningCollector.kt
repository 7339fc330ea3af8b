/*
 * Flow collector that turns each emitted source into a short info message saying that source is
 * already syncing, posted to the app's feedback sink. The message is not persistent, and its key
 * comes from the source id with dedupe by key enabled.
 */
package com.velnoro.app

import com.velnoro.p3.domain.feedback.FeedbackIntent
import com.velnoro.p3.domain.feedback.FeedbackMessage
import com.velnoro.p3.domain.feedback.FeedbackMessages

internal object SyncingSourceWarningCollector : kotlinx.coroutines.flow.FlowCollector<com.velnoro.p3.domain.core.Source> {
    override suspend fun emit(value: com.velnoro.p3.domain.core.Source) {
        warnAlreadySyncing(value)
    }

    private suspend fun warnAlreadySyncing(source: com.velnoro.p3.domain.core.Source) {
        // Example: a source whose display name is Jazz produces the text "Jazz is already
        // syncing".
        AppContainer.AppLocator.feedbackSink.post(
            FeedbackMessage(
                key = FeedbackMessages.keyFor(source.id),
                text = source.displayName + " is already syncing",
                persistent = false,
                dedupeByKey = true,
                intent = FeedbackIntent.INFO,
            ),
        )
    }
}
