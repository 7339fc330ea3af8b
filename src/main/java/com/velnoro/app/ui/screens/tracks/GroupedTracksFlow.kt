/*
 * Turns a flow of track capture-provenance rows into a flow of badge lists keyed by id, by passing
 * each downstream collector through a TrackGroupingCollector.
 */
package com.velnoro.app.ui.screens.tracks

import com.velnoro.p3.data.room.daos.TrackCaptureProvenanceRow
import com.velnoro.p3.ui.screens.tracks.uimodel.CaptureProvenanceBadge
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects [source] through a [TrackGroupingCollector] that emits tracks grouped by id.
 */
class GroupedTracksFlow(
    private val source: Flow<List<TrackCaptureProvenanceRow>>,
) : Flow<Map<Long, List<CaptureProvenanceBadge>>>
{
    override suspend fun collect(collector: FlowCollector<Map<Long, List<CaptureProvenanceBadge>>>)
    {
        // Each collect starts a fresh collection of source with its own wrapper.
        source.collect(TrackGroupingCollector(collector))
    }
}
