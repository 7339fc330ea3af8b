package com.velnoro.app

import com.velnoro.p3.analytics.AnalyticsController
import com.velnoro.app.settings.SyncIdleMonitor
import kotlinx.coroutines.flow.FlowCollector

/**
 * A [FlowCollector] that wires an on/off toggle.
 *
 * Each emission calls [SyncIdleMonitor.setActive]
 * on [syncIdleMonitor] and, if the feature gate is not enabled, calls
 * [AnalyticsController.setEnabled] on [analytics].
 */
class AnalyticsToggleCollector(
    private val syncIdleMonitor: SyncIdleMonitor,
    private val analytics: AnalyticsController,
) : FlowCollector<Boolean> {
    /**
     * The monitor is always updated, even when analytics is left untouched.
     */
    suspend fun onToggle(enabled: Boolean) {
        syncIdleMonitor.setActive(enabled)
        // When the gate is enabled, analytics keeps its prior setting regardless of the toggle.
        if (!FeatureGate.current().isEnabled()) {
            analytics.setEnabled(enabled)
        }
    }

    override suspend fun emit(value: Boolean) = onToggle(value)
}
