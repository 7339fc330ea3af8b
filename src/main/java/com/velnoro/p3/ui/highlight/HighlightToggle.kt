/*
 * Maps a boolean onto the busy state: true marks busy, false marks idle.
 */
package com.velnoro.p3.ui.highlight

import com.velnoro.p3.ui.busy.BusyState

class HighlightToggle(private val target: BusyState) {
    fun setActive(active: Boolean) {
        if (active) target.markBusy() else target.markIdle()
    }
}
