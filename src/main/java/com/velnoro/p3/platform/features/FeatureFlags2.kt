package com.velnoro.p3.platform.features

/** Whether the extra trace logging of the tracks table is on: the debug switch. */
object FeatureFlags2 {
    val isEnabled: Boolean get() = isTraceLoggingEnabled()
}
