package com.velnoro.p3.domain.sound

import kotlinx.coroutines.flow.StateFlow

/**
 * The developer options' sound similarity run: analyze a sample and list the tracks that sound like
 * it, or compare the services' previews with the library's files; [resultFlow] tells whether a run
 * is going and its notes.
 */
interface SoundSimilarityAnalyzer {
    class Result(val isRunning: Boolean = false, val topNote: String? = null, val bottomNote: String? = null)

    fun resultFlow(): StateFlow<Result>
    fun analyzeSample()
    fun comparePreviewsWithFiles()
    fun cancel()
}
