/*
 * Groups the rendered playback state, the web view visibility, and a hide request id with its
 * applied callback.
 */
package com.velnoro.p3.ui.app

import com.velnoro.app.PlayerViewModel.PlaybackState

data class HeavyweightPlayerTransitionState(
    val renderedScreenState: PlaybackState,
    val isWebViewVisible: Boolean,
    val hideRequestId: Int,
    val onHideApplied: (Int) -> Unit
)
