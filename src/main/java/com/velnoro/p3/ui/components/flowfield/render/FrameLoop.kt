package com.velnoro.p3.ui.components.flowfield.render

import androidx.compose.runtime.withFrameNanos

/**
 * Advances the view state once per frame for as long as it asks for frames.
 */
suspend fun runFrameLoop(viewState: FlowFieldViewState) {
    // The loop ends as soon as the view state reports it needs no more frames; it must be
    // relaunched to animate again.
    while (viewState.needsFrames()) {
        withFrameNanos { viewState.advanceFrame(it) }
    }
}
