/*
 * Collects player observations. Each emission makes the controller recompute its queue order and
 * refresh the queue with that order.
 */
package com.velnoro.p3.playback.queue

import kotlinx.coroutines.flow.FlowCollector

internal class StateCollector(private val controller: PlaybackQueueController) : FlowCollector<PlayerObservation> {
    override suspend fun emit(value: PlayerObservation) { collectState(value) }
    suspend fun collectState(observation: PlayerObservation) {
        controller.refreshQueue(controller.computeOrder())
    }
}
