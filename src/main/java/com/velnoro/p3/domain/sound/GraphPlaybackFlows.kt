package com.velnoro.p3.domain.sound

import com.velnoro.p3.domain.core.Track2
import com.velnoro.p3.domain.graph.flowfield.FlowFieldArtifact
import com.velnoro.p3.domain.graph.flowfield.FlowFieldComputationState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * The analysis of how the library's tracks sound, as the inspector's similar tracks read it, and the
 * library's sound map laid out from it.
 */
interface GraphPlaybackFlows {
    /** Where [track]'s analysis stands and, once it is done, the tracks that sound most like it. */
    fun analysisFlow(track: Track2): Flow<AnalysisState>

    /** How far the analysis of the library has come. */
    fun progress(): StateFlow<AnalysisProgress>

    /** The sound map: the analyzed tracks placed by how they sound; null until enough are analyzed. */
    val artifactState: StateFlow<FlowFieldArtifact?>

    val statusState: StateFlow<FlowFieldComputationState>

    /** Analyzes the library's files not yet analyzed and lays the sound map out again. */
    fun rebuild()

    /** The sound map is worked on only while it is shown ([playing]). */
    fun setPlaying(playing: Boolean)

    /** The track the player is on; while it plays ([PlaybackFlag]), its sound is described ahead of the rest. */
    fun setTrackId(trackId: Long)
}
