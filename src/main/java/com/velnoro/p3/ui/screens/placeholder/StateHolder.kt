/*
 * Keeps a screen's load state in a flow that starts at LoadState.Empty, with a read-only view over
 * the same value.
 */
package com.velnoro.p3.ui.screens.placeholder

import com.velnoro.p3.analytics.AnalyticsTracker
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class StateHolder constructor(private val analytics: AnalyticsTracker) {
    private val mutableState = MutableStateFlow<LoadState>(LoadState.Empty)
    private val state: StateFlow<LoadState> = mutableState.asStateFlow()

}
