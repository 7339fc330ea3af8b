package com.velnoro.p3.analytics

import kotlinx.coroutines.flow.StateFlow

/**
 * Records product events with their properties. log and logEvent are track under the callers'
 * other names.
 */
interface AnalyticsTracker {
    /** True while events are being sent; work that waits for analytics waits until this is false. */
    val isBusy: StateFlow<Boolean>

    fun track(name: String, props: Map<String, Any?> = emptyMap())

    fun trackScreen(screen: String)

    fun log(name: String, props: Map<String, Any?> = emptyMap()) = track(name, props)

    fun logEvent(name: String, props: Map<String, Any?> = emptyMap()) = track(name, props)
}

/** Turns the sending of analytics on and off. */
interface AnalyticsController {
    fun setEnabled(enabled: Boolean)
}

/** Describes the library as properties that go with each event (counts of sources, tracks, ...). */
interface CollectionObserver {
    fun current(): Map<String, Any?>
}
