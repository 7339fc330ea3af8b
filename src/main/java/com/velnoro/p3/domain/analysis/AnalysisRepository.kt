package com.velnoro.p3.domain.analysis

/** Works out a track's missing tempo and key from its audio and stores them on the track. */
interface AnalysisRepository {
    /** Starts the analysis of the track [trackId]; returns at once. */
    fun analyze(trackId: Long)
}
