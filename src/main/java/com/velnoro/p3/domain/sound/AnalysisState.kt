package com.velnoro.p3.domain.sound

/** Where a track's sound analysis stands, as the inspector's similar-tracks section shows it. */
sealed class AnalysisState {
    /** Nothing asked for; the section stays hidden. */
    data object AnalysisIdle : AnalysisState()

    /** The track has no audio the app can analyze (no local file, Bandcamp or Apple Music source). */
    data object NotSupported : AnalysisState()

    data object AnalysisFailed : AnalysisState()

    /** Under way when [isActive], else waiting its turn. */
    data class AnalysisInProgress(val isActive: Boolean) : AnalysisState()

    /** The tracks that sound most like it, the closest first; empty while too little is analyzed. */
    data class SimilarTracksReady(val tracks: List<SimilarTrack>) : AnalysisState()
}
