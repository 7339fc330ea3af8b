package com.velnoro.app

import com.velnoro.p3.app.background.FeedbackPrompt

/**
 * Function object that forwards to the prompt's confirm() (turning the feature on).
 */
class BackgroundTurnOnRef(private val receiver: FeedbackPrompt) : () -> Unit {
    override fun invoke() {
        receiver.confirm()
    }
}
