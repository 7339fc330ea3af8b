package com.velnoro.mobile.ui.shell.host

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * State of the compact bottom sheet: its current [CompactSheetStop]
 * (closed, peek or expanded), a transition counter and its Y offset.
 *
 * [version] bumps every time a stop is set through [transitionTo].
 *
 * [lastKey] remembers the key passed to the last [toggleKeyed] call so a
 * repeated key while peeking expands the sheet.
 */
@Stable
class CompactSheetState {
    var stop by mutableStateOf(CompactSheetStop.Closed)
        private set

    /**
     * Bumped on every stop transition.
     */
    var version by mutableIntStateOf(0)
        private set

    /**
     * Current Y offset of the sheet.
     */
    var sheetOffsetY by mutableStateOf(0.dp)

    private var lastKey: Any? = null

    val isOpen: Boolean get() = stop != CompactSheetStop.Closed

    /** Open the sheet into [CompactSheetStop.Peek] if it is closed. */
    fun openToPeek() {
        // Leaves Peek and Expanded untouched; use peek to force a collapse from Expanded.
        if (stop == CompactSheetStop.Closed) transitionTo(CompactSheetStop.Peek)
    }

    /** Move to peek regardless of the current stop. */
    fun peek() {
        transitionTo(CompactSheetStop.Peek)
    }

    /**
     * Expand when the same [key] is passed again while peeking, otherwise
     * open into peek if closed.
     */
    fun toggleKeyed(key: Any) {
        // A different key while peeking leaves the stop unchanged, since openToPeek only acts when
        // closed.
        if (stop == CompactSheetStop.Peek && lastKey == key) {
            expand()
        } else {
            openToPeek()
        }
        // Recorded after the branch, so the check above compares against the previous call's key.
        lastKey = key
    }

    fun expand() { transitionTo(CompactSheetStop.Expanded) }

    fun close() { transitionTo(CompactSheetStop.Closed) }

    /**
     * Set the stop to [target] and bump [version].
     */
    fun transitionTo(target: CompactSheetStop) {
        stop = target
        // Bumps even when target equals the current stop, so observers keyed on version see
        // repeated transitions.
        version++
    }
}
