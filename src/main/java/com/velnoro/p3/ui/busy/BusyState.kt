package com.velnoro.p3.ui.busy

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holds the app-wide busy flag.
 * 
 * Usage:
 * - Call markBusy() when an operation starts
 * - Call markIdle() when the operation completes
 * - UI elements observe the state flow
 */
class BusyState {
    /**
     * Plain flag, not a counter: two overlapping operations share it, so the first markIdle clears
     * busy while the other is still running.
     */
    private val mutableState = MutableStateFlow(false)
    
    /** Observable busy state for the UI layer. */
    val state: StateFlow<Boolean> = mutableState.asStateFlow()
    
    /** Marks the app as busy. */
    fun markBusy() {
        mutableState.value = true
    }
    
    /** Marks the app as idle. */
    fun markIdle() {
        mutableState.value = false
    }
}
