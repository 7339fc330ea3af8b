/*
 * Broadcasts settings destinations to collectors, and posting never suspends.
 */
package com.velnoro.p3.ui.support

import com.velnoro.app.ui.shell.settings.SettingsDestination
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

class SettingsEventBus {
    /**
     * One extra buffer slot lets tryEmit succeed while collectors are busy. When that slot is
     * full, the event is dropped.
     */
    private val _events = MutableSharedFlow<SettingsDestination>(extraBufferCapacity = 1)
    val events: SharedFlow<SettingsDestination> = _events.asSharedFlow()
    fun post(dest: SettingsDestination) { _events.tryEmit(dest) }
}
