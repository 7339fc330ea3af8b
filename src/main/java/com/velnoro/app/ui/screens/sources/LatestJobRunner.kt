package com.velnoro.app.ui.screens.sources

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Keeps only the most recently launched job running; the generation counter lets a block notice it
 * was superseded.
 */
internal class LatestJobRunner {
    private var generation = 0
    private var job: Job? = null

    fun incrementGeneration() {
        generation += 1
    }

    // Cancels the previous job; the block can check whether its generation is still the current one.
    fun launchLatest(scope: CoroutineScope, block: suspend (isCurrent: () -> Boolean) -> Unit): Job {
        // Captured before launch so isCurrent turns false once incrementGeneration is called, even
        // before the job is cancelled.
        val activeGeneration = generation
        job?.cancel()
        return scope.launch {
            block { this@LatestJobRunner.generation == activeGeneration }
        }.also { job = it }
    }
}
