/*
 * Forwards each pending-capture list to a downstream collector after the view model maps it with
 * the given tag to a ContextBadgeAvailability. Each value received produces one value emitted.
 */
package com.velnoro.app.ui.screens.tracks

import com.velnoro.p3.domain.capture.PendingCapture
import com.velnoro.p3.domain.core.Tag
import kotlinx.coroutines.flow.FlowCollector

class TrackItemCollector(
    private val collector: FlowCollector<ContextBadgeAvailability>,
    private val vm: TrackListViewModel,
    private val tag: Tag,
) : FlowCollector<List<PendingCapture>> {
    override suspend fun emit(value: List<PendingCapture>) {
        // run makes the view model the receiver, which the member extension
        // withSiteContextAvailability needs.
        val availability = vm.run { value.withSiteContextAvailability(tag) }
        collector.emit(availability)
    }
}
