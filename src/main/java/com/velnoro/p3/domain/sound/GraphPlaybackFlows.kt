package com.velnoro.p3.domain.sound

import com.velnoro.p3.domain.core.Track2
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/** The analysis of how the library's tracks sound, as the inspector's similar tracks read it. */
interface GraphPlaybackFlows {
    /** Where [track]'s analysis stands and, once it is done, the tracks that sound most like it. */
    fun analysisFlow(track: Track2): Flow<AnalysisState>

    /** How far the analysis of the library has come. */
    fun progress(): StateFlow<AnalysisProgress>
}
