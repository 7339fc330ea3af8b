/*
 * Holds an observable offset that may be null, plus the most recent non-null value, which survives
 * a reset.
 */
package com.velnoro.mobile.ui.shell.host

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf

@Stable
class OffsetState {
    private val offsetState = mutableStateOf<Float?>(null)
    private val lastNonNullState = mutableStateOf<Float?>(null)

    val offset: Float? by offsetState
    val lastNonNullOffset: Float? by lastNonNullState

    fun updateOffset(newOffset: Float?) {
        offsetState.value = newOffset
        // Null clears offset but keeps lastNonNullOffset; e.g. 120 then null leaves offset null
        // and last at 120.
        if (newOffset != null) {
            lastNonNullState.value = newOffset
        }
    }
}
