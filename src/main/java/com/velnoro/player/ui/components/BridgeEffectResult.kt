package com.velnoro.player.ui.components

import androidx.compose.runtime.DisposableEffectResult

/** Detaches the device picker when the effect leaves composition. */
class BridgeEffectResult(private val picker: DevicePickerModel) : DisposableEffectResult {
    /**
     * Runs when the picker's effect leaves composition, undoing its attach.
     */
    override fun dispose() = picker.detach()
}
