/*
 * Stand-in for the product-analytics service, which is not rebuilt here: the events the program
 * records are sent nowhere. It is never busy, so work that waits for analytics goes on at once.
 */
package com.velnoro.p3.analytics

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class AnalyticsStandIn : AnalyticsTracker, AnalyticsController {
    override val isBusy: StateFlow<Boolean> = MutableStateFlow(false)

    override fun track(name: String, props: Map<String, Any?>) = Unit

    override fun trackScreen(screen: String) = Unit

    override fun setEnabled(enabled: Boolean) = Unit
}
