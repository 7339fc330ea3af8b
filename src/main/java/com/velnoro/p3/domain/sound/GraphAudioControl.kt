package com.velnoro.p3.domain.sound

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/** The library's sound as the sound map reads it: how far its analysis has come, and what sounds like a track. */
interface GraphAudioControl {
    val analysisState: StateFlow<AnalysisProgress>

    /** The ids of the tracks that sound most like the track [trackId], the closest first; empty until they are known. */
    fun trackFlowFor(trackId: Long): Flow<List<Long>>
}
