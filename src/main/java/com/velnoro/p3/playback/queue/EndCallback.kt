/*
 * Wraps the controller's end() call as a no-argument function value.
 */
package com.velnoro.p3.playback.queue

internal class EndCallback(private val controller: PlaybackQueueController) : () -> Unit {
    override fun invoke() { controller.end() }
}
