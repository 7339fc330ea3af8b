/*
 * Turns each playback command into a JavaScript snippet to evaluate in the embedded page.
 */
package com.velnoro.player.ui.components

internal fun EmbeddedPlaybackCommand.toScript(): String = when (this) {
    EmbeddedPlaybackCommand.Pause -> "typeof pauseEmbeddedPlayback === 'function' && pauseEmbeddedPlayback();"
    // Resume falls back to the toggle function when the page defines no resume function.
    EmbeddedPlaybackCommand.Resume -> """
        (function() {
          if (typeof resumeEmbeddedPlayback === 'function') resumeEmbeddedPlayback();
          else if (typeof toggleEmbeddedPlayback === 'function') toggleEmbeddedPlayback();
        })();
    """.trimIndent()
}
