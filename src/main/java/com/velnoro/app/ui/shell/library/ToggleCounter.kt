package com.velnoro.app.ui.shell.library

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

/**
 * Observable integer counter kept in Compose snapshot state.
 *
 * [adjustCount] moves the count by one whenever the two flags differ: up when the first flag is
 * set, down otherwise.
 */
@Stable
internal class ToggleCounter {
    /**
     * Starts at zero and only moves by one per call, so a balanced sequence of adjustments returns
     * it to zero.
     */
    var count by mutableIntStateOf(0)
        private set

    fun hasCount(): Boolean = count > 0

    fun adjustCount(wasToggled: Boolean, toggledNow: Boolean) {
        // Equal flags mean no change; adjustCount(true, false) adds one, (false, true) subtracts
        // one.
        if (wasToggled == toggledNow) return
        count += if (wasToggled) 1 else -1
    }
}
