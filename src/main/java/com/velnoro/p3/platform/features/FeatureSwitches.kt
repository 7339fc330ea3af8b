package com.velnoro.p3.platform.features

/** Native error reporting runs in every build but a development run, whose developer sees errors as they are. */
fun isNativeErrorReportingEnabled(): Boolean = !FeatureFlags.development

/** Trace logging follows the debug switch. */
fun isTraceLoggingEnabled(): Boolean = FeatureFlags.isDebugLoggingEnabled()

/** The switches of this run, sent with the product analytics. */
fun analyticsFeatureFlags(): Map<String, Any?> = mapOf(
    "development" to FeatureFlags.development,
    "debug" to FeatureFlags.isDebug(),
    "prototyping" to FeatureFlags.isPrototypingEnabled,
)
