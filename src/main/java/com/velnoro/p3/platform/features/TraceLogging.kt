package com.velnoro.p3.platform.features

/** Whether the extra trace logging of the tracks table is on: the debug switch. */
object TraceLogging {
    val isEnabled: Boolean get() = isTraceLoggingEnabled()
}
