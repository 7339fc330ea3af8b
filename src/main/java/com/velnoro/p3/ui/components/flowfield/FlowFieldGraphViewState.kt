package com.velnoro.p3.ui.components.flowfield

import androidx.compose.ui.unit.Dp
import com.velnoro.p3.domain.graph.flowfield.FlowFieldArtifact
import com.velnoro.p3.domain.graph.flowfield.FlowFieldRendererData
import com.velnoro.p3.domain.graph.flowfield.FlowFieldVisualParams

internal data class FlowFieldGraphViewState(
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
)
