/*
 * Copies a capture text fixed at construction to the clipboard, then sends a short "Copied"
 * success message under the copy_capture_text category.
 */
package com.velnoro.app.ui.shell.library

import com.velnoro.p3.domain.feedback.FeedbackIcon
import com.velnoro.p3.domain.feedback.FeedbackIntent
import com.velnoro.p3.domain.feedback.FeedbackMessage
import com.velnoro.p3.domain.feedback.FeedbackSink
import com.velnoro.p3.ui.support.ClipboardCopier
import kotlinx.coroutines.CoroutineScope

internal class CopyCaptureTextFeedbackLambda(
    private val copier: ClipboardCopier,
    private val text: String,
    private val feedbackSink: FeedbackSink,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        copier.copyWithRetry(text)
        // This runs only once copyWithRetry returns, so a copy that throws ends invoke before any
        // message is built.
        feedbackSink.send(
            FeedbackMessage(
                category = "copy_capture_text",
                message = "Copied",
                sticky = false,
                autoDismiss = true,
                intent = FeedbackIntent.Success,
                icon = FeedbackIcon.Copy,
            ),
        )
    }
}
