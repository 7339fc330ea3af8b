package com.velnoro.app.ui.shell.library

import com.velnoro.p3.domain.graph.flowfield.FlowFieldArtifact
import com.velnoro.app.ui.shell.compact.explore.CompactGraphNotice

/**
 * Picks the notice to show for an artifact that has no listed tracks.
 * Returns null when the artifact has tracks.
 */
fun noticeFor(artifact: FlowFieldArtifact): CompactGraphNotice? {
    // Order matters: the first branch needs both lists empty, so orphans alone yield
    // NoListedTracks, and any track yields null.
    return when {
        artifact.tracks.isEmpty() && artifact.orphans.isEmpty() ->
            CompactGraphNotice.NoTracks
        artifact.tracks.isEmpty() ->
            CompactGraphNotice.NoListedTracks
        else -> null
    }
}
