package com.velnoro.p3.analytics.product

/**
 * What product analytics reads once DI is up: whether the user allows it, the anonymous id, the
 * library's properties and the feature flags that go with each event.
 */
data class ProductAnalyticsConfig(
    val isEnabled: () -> Boolean,
    val analyticsId: () -> String,
    val collectionProperties: () -> Map<String, Any?>,
    val featureFlags: Map<String, Any?>,
)

/** The program's product analytics: started with the build's facts, configured once DI is up. */
object ProductAnalytics {
    @Volatile var version: String? = null
        private set
    @Volatile var distributionChannel: String? = null
        private set
    @Volatile var config: ProductAnalyticsConfig? = null
        private set

    fun start(version: String, distributionChannel: String) {
        this.version = version
        this.distributionChannel = distributionChannel
    }

    fun configure(config: ProductAnalyticsConfig) {
        this.config = config
    }
}
