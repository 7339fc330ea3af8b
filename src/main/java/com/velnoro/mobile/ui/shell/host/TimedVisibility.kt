package com.velnoro.mobile.ui.shell.host

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Observable visibility flag. [show] turns it on; [waitUntilVisible] suspends
 * until it is on or the timeout runs out.
 */
@Stable
class TimedVisibility {
    var visible by mutableStateOf(false)
        private set
    fun show() { visible = true }
    /**
     * Returns normally whether the flag turned on or the timeout ran out, so callers cannot tell
     * which happened.
     */
    suspend fun waitUntilVisible(timeoutMs: Long) {
        if (visible) return
        // A zero or negative timeout returns at once without observing the flag.
        withTimeoutOrNull(timeoutMs) { snapshotFlow { visible }.first { it } }
    }
}
