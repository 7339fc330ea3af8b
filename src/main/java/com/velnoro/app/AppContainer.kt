package com.velnoro.app

import com.velnoro.p3.domain.feedback.FeedbackSink
import org.koin.mp.KoinPlatform

/**
 * The app's services as the shell's lifted pieces reach them outside composition. Each member
 * resolves from the running Koin container when it is read, so it always gives the one instance
 * the DI modules define.
 */
object AppContainer {
    val feedbackSink: FeedbackSink
        get() = KoinPlatform.getKoin().get()

    /** The same services under the locator's name. */
    object AppLocator {
        val feedbackSink: FeedbackSink
            get() = AppContainer.feedbackSink
    }
}
