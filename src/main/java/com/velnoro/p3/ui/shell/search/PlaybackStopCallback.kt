/*
 * Lets callers stop preview playback through a no-argument function call.
 */
package com.velnoro.p3.ui.shell.search

import com.velnoro.p3.ui.screens.preview.PreviewViewModel

/** Stops playback on [viewModel]. */
internal class PlaybackStopCallback(private val viewModel: PreviewViewModel) {
    /**
     * Takes no input and only calls stopPlayback.
     */
    operator fun invoke() {
        viewModel.stopPlayback()
    }
}
