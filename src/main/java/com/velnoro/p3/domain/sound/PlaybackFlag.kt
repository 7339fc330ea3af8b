package com.velnoro.p3.domain.sound

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Whether the player is playing a file now, as the library's sound reads it ([GraphPlaybackFlows.setTrackId] names the file's track). */
class PlaybackFlag {
    private val playing = MutableStateFlow(false)
    val enabled: StateFlow<Boolean> = playing.asStateFlow()

    fun setEnabled(enabled: Boolean) {
        playing.value = enabled
    }
}
