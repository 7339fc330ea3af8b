/*
 * Keeps a feedback sink, an optional background condition, a unit event flow and a coroutine
 * scope, with a busy flag that starts false.
 */
package com.velnoro.p3.app.background

import com.velnoro.p3.domain.feedback.FeedbackSink
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow

class FeedbackSender(
    private val feedback: FeedbackSink,
    private val playbackStatus: BackgroundCondition?,
    private val events: Flow<Unit>,
    private val scope: CoroutineScope,
) {
    private val busy = MutableStateFlow(false)

}
