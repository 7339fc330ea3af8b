/*
 * On dispose, clears the state's track only while it still holds this same controller instance.
 */
package com.velnoro.player.ui.components

import androidx.compose.runtime.DisposableEffectResult

internal class ReleaseOverlayEffect(
    private val state: FloatingPlayerState?,
    private val track: ExternalPlayerController,
) : DisposableEffectResult {
    override fun dispose() {
        if (state?.track === track) state?.track = null
    }
}
