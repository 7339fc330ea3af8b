/*
 * Copies an invite link text held from construction to the clipboard, then posts a non-sticky,
 * auto-dismissing success message under the copy_link category.
 */
package com.velnoro.app.ui.shell.library

import com.velnoro.p3.domain.feedback.FeedbackIcon
import com.velnoro.p3.domain.feedback.FeedbackIntent
import com.velnoro.p3.domain.feedback.FeedbackMessage
import com.velnoro.p3.domain.feedback.FeedbackSink
import com.velnoro.p3.ui.support.ClipboardCopier
import kotlinx.coroutines.CoroutineScope

private class CopyInviteLinkFeedbackLambda(
    private val copier: ClipboardCopier,
    private val text: String,
    private val feedbackSink: FeedbackSink,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        copier.copyWithRetry(text)
        // The message follows the copy in sequence, so a copy that throws ends invoke before any
        // feedback is sent.
        feedbackSink.send(
            FeedbackMessage(
                category = "copy_link",
                message = "Copied invite link",
                sticky = false,
                autoDismiss = true,
                intent = FeedbackIntent.Success,
                icon = FeedbackIcon.Copy,
            ),
        )
    }
}
