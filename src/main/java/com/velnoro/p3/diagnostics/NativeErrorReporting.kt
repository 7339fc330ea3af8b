package com.velnoro.p3.diagnostics

import com.velnoro.p3.logging.AppLogger
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Reports errors that escape every thread, native-library failures (linkage errors) included, to
 * the log before the previous handler, if any, sees them.
 */
object NativeErrorReporting {
    private val installed = AtomicBoolean(false)

    fun install() {
        if (!installed.compareAndSet(false, true)) return
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            val kind = if (error is LinkageError) "Native library error" else "Uncaught error"
            AppLogger.instance.error("NativeErrorReporting", error) { "$kind on thread ${thread.name}: ${error.message}" }
            previous?.uncaughtException(thread, error)
        }
    }
}
