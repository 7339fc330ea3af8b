package com.velnoro.p3.platform.tangle

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlin.time.Duration.Companion.seconds

/** Whether playlists can be matched against the music services now: only with a network. */
class PlaylistMatchReadiness {
    private val readyState = MutableStateFlow(false)
    val ready: StateFlow<Boolean> = readyState.asStateFlow()

    fun recheck() {
        readyState.value = activeTransports().isNotEmpty()
    }

    /** Rechecks now and every half minute while the caller's scope lives. */
    suspend fun observe() {
        while (true) {
            recheck()
            delay(30.seconds)
        }
    }
}
