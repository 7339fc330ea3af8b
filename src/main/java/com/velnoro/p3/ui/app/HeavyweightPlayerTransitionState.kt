package com.velnoro.p3.ui.app

import com.velnoro.app.PlaybackState

data class HeavyweightPlayerScreenTransitionState(
    val renderedScreenState: PlaybackState,
    val isWebViewVisible: Boolean,
    val hideRequestId: Int,
    val onHideApplied: (Int) -> Unit
)
