package com.velnoro.p3.ui.components.flowfield

import androidx.compose.ui.unit.Dp
import com.velnoro.p3.domain.graph.flowfield.FlowFieldArtifact
import com.velnoro.p3.domain.graph.flowfield.FlowFieldRendererData
import com.velnoro.p3.domain.graph.flowfield.FlowFieldVisualParams

data class FlowFieldGraphViewState(
    val artifact: FlowFieldArtifact?,
    val rendererData: FlowFieldRendererData,
    val scopeTrackIds: Set<String>,
    val selectedTrackId: String?,
    val scopeKey: String?,
    val scopeTrackIdsKey: String?,
    val visuals: FlowFieldVisualParams,
    val playbackTrackId: String?,
    val isPlaybackPlaying: Boolean,
    val queueTrackIds: List<String>,
    val similarTrackIds: List<String>,
    val emphasizeSparseNodes: Boolean,
    val frameBottomInset: Dp,
    val easeCameraMovesIn: Boolean,
    val labelFocus: Boolean,
) {
    /** The names the view reads these by. */
    val settings: FlowFieldVisualParams get() = visuals
    val selectedId: String? get() = selectedTrackId
    val focusedId: String? get() = selectedTrackId
    val playingId: String? get() = playbackTrackId
    val isPlaying: Boolean get() = isPlaybackPlaying

    /** The queue, in order: the trail the queue stream runs along. */
    val targetTrackIds: List<String> get() = queueTrackIds

    /** 1 to make a sparse map's stars bigger and brighter, 0 to draw them as they are. */
    val nodeScale: Float get() = if (emphasizeSparseNodes) 1f else 0f

    /** Whether the regions of the hovered or selected track's lists stand out (the label focus flag). */
    val renderOptions: Boolean get() = labelFocus
}
