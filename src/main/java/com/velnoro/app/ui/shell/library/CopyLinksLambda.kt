/*
 * Copies the text to the clipboard with copyWithRetry, then posts a persistent, non-sticky success
 * message whose wording depends on how many links the text holds. If the copy call throws, no
 * message is posted.
 */
package com.velnoro.app.ui.shell.library

import com.velnoro.p3.domain.feedback.FeedbackIcon
import com.velnoro.p3.domain.feedback.FeedbackIntent
import com.velnoro.p3.domain.feedback.FeedbackMessage
import com.velnoro.p3.domain.feedback.FeedbackSink
import com.velnoro.p3.ui.support.ClipboardCopier
import kotlinx.coroutines.CoroutineScope

internal class CopyLinksLambda(
    private val clipboard: ClipboardCopier,
    private val text: String,
    private val feedback: FeedbackSink,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        clipboard.copyWithRetry(text)
        // Each non-blank line counts as one link, so "a\n\nb" counts 2 and gives "Copied 2 links".
        // Text with only blank lines gives "Copied 0 links".
        val linkCount = text.lineSequence().count { it.isNotBlank() }
        val message = if (linkCount == 1) "Copied link" else "Copied $linkCount links"
        feedback.post(
            FeedbackMessage(
                key = "copy_link",
                text = message,
                isSticky = false,
                intent = FeedbackIntent.Success,
                icon = FeedbackIcon.Check,
                isPersistent = true,
            )
        )
    }
}
