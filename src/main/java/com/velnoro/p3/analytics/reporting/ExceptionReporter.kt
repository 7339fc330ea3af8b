package com.velnoro.p3.analytics.reporting

import com.velnoro.p3.logging.AppLogger

/** Reports exceptions that escape a window to the log. */
object ExceptionReporter {
    fun reportWindowException(throwable: Throwable) {
        AppLogger.instance.error("WindowExceptions", throwable) { "Uncaught exception in a window: ${throwable.message}" }
    }
}
