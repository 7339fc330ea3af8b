@file:OptIn(ExperimentalComposeUiApi::class)

package com.velnoro.fileimport.ui.window

import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.window.WindowExceptionHandler
import androidx.compose.ui.window.WindowExceptionHandlerFactory
import com.velnoro.p3.analytics.reporting.ExceptionReporter
import com.velnoro.p3.logging.AppLogger
import java.awt.Window

/**
 * Wraps [exceptionLogger], the handler factory that every exception is delegated to,
 * except the one thrown for an input event that reaches a disposed Compose scene
 * (see [isDisposedSceneException]). That one is only written to [logger].
 *
 * Any other exception is first passed to [exceptionCallback] (a failure inside the
 * callback is ignored) and then handed to the delegate handler unchanged.
 */
internal class DisposedSceneTolerantExceptionHandlerFactory(
    private val exceptionLogger: WindowExceptionHandlerFactory,
    private val logger: AppLogger,
    private val exceptionCallback: (Throwable) -> Unit = ExceptionReporter::reportWindowException,
) : WindowExceptionHandlerFactory {

    /**
     * The delegate handler is created once per window, when the factory is asked for that window's
     * handler, and is reused for every exception that window raises.
     */
    override fun exceptionHandler(window: Window): WindowExceptionHandler {
        val delegate = exceptionLogger.exceptionHandler(window)
        return WindowExceptionHandler { throwable ->
            if (isDisposedSceneException(throwable)) {
                // Only this exact message is swallowed. Any other IllegalArgumentException still
                // reaches the callback and the delegate.
                logger.log("WindowExceptions") {
                    "Ignored an input event for a disposed Compose scene: ${throwable.message}"
                }
            } else {
                // A throwing callback must not stop the delegate from seeing the original
                // exception.
                runCatching { exceptionCallback(throwable) }
                delegate.onException(throwable)
            }
        }
    }
}
