/*
 * Turns each emitted list of provenance rows into a map from track id to badges, with one badge
 * per row, and forwards that map as one emission.
 */
package com.velnoro.app.ui.screens.tracks

import com.velnoro.p3.data.room.daos.TrackCaptureProvenanceRow
import com.velnoro.p3.ui.screens.tracks.uimodel.CaptureProvenanceBadge
import kotlinx.coroutines.flow.FlowCollector

class TrackGroupingCollector(
    private val collector: FlowCollector<Map<Long, List<CaptureProvenanceBadge>>>,
) : FlowCollector<List<TrackCaptureProvenanceRow>> {
    override suspend fun emit(value: List<TrackCaptureProvenanceRow>) {
        val grouped = mutableMapOf<Long, MutableList<TrackCaptureProvenanceRow>>()
        for (row in value) {
            // Rows keep their input order within each track, and an empty list produces an empty
            // map.
            grouped.getOrPut(row.trackId) { mutableListOf() }.add(row)
        }
        // A null sourceUrl becomes an empty string, and the other fields are copied as they are.
        collector.emit(grouped.mapValues { entry ->
            entry.value.map { row ->
                CaptureProvenanceBadge(
                    provider = row.provider,
                    sourceUrl = row.sourceUrl.orEmpty(),
                    authorHandle = row.authorHandle,
                    capturedAtMs = row.capturedAtMs,
                )
            }
        })
    }
}
