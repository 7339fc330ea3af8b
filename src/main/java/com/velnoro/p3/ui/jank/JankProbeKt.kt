/*
 * While syncing is true, three loops run: one feeds frame timestamps to the recorder, one times
 * each hop from a background thread back to the main thread as a stall, and one periodically
 * drains an interval report and logs it off the main thread. A second effect runs the scenario
 * chosen by libraryId once, then may halt the JVM.
 */
package com.velnoro.p3.ui.jank

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.withFrameNanos
import kotlin.time.TimeSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun UiJankProbeHost(viewModel: StressViewModel) {
    val syncing by viewModel.syncing.collectAsState()
    val r = viewModel.reporter

    // Keyed on syncing, so any change cancels the previous block together with all three loops
    // launched inside it.
    LaunchedEffect(syncing) {
        if (!syncing) return@LaunchedEffect
        // Clears the stored frame time so the gap since the last session is not recorded as a
        // frame.
        r.resetClock()
        launch { while (true) { withFrameNanos { r.onFrame(it) } } }
        launch(Dispatchers.Default) {
            while (true) {
                val mark = TimeSource.Monotonic.markNow()
                withContext(Dispatchers.Main) {
                    // Time from the mark until this block ran on the main thread.
                    r.onStall(mark.elapsedNow().inWholeMicroseconds / 1000.0)
                }
                delay(StressViewModel.sampleInterval())
            }
        }
        launch {
            while (true) {
                delay(StressViewModel.reportInterval())
                // Drained on the main thread like every other recorder call here; only the log
                // write moves to Default.
                val report = r.drainInterval()
                launch(Dispatchers.Default) { appendJankLog(report) }
            }
        }
    }

    LaunchedEffect(Unit) {
        when (viewModel.libraryId) {
            "stress-sync" -> viewModel.runStressSync()
            "stress-writes" -> viewModel.runStressWrites()
            else -> return@LaunchedEffect
        }
        if (readOptions().exitAfterScenario) haltJvm()
    }
}
