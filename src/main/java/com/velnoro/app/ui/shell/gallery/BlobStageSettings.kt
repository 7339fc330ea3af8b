/*
 * Groups the stage's playback options into one immutable value; bpm and moveOverride are nullable,
 * the other fields are not.
 */
package com.velnoro.app.ui.shell.gallery

import com.velnoro.wobble.ui.shell.blob.BlobDanceMove
import com.velnoro.wobble.ui.shell.blob.BlobResponseMode

internal data class BlobStageSettings(
    val isPlaying: Boolean,
    val bpm: Int?,
    val moveOverride: BlobDanceMove?,
    val showWireframe: Boolean,
    val responseMode: BlobResponseMode,
)
