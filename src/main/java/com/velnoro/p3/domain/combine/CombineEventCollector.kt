package com.velnoro.p3.domain.combine

import com.velnoro.p3.analytics.AnalyticsTracker

/**
 * Where the combine view model reports a combined list once its link group exists: the lists of
 * group [linkGroupId] were combined under the name the user gave. The name stays on the device;
 * the event carries the group only.
 */
class CombineEventCollector(private val analytics: AnalyticsTracker) {
    suspend fun onCombined(linkGroupId: Long, name: String) {
        analytics.track("combine.lists_combined", mapOf("link_group_id" to linkGroupId, "named" to name.isNotBlank()))
    }
}
