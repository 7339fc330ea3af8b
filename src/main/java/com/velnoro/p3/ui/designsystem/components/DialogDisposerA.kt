/*
 * Releases the dialog controller on effect disposal; a null controller makes disposal a no-op.
 */
package com.velnoro.p3.ui.designsystem.components

import androidx.compose.runtime.DisposableEffectResult

internal class DialogDisposerA(private val controller: InstinctDialogController?) : DisposableEffectResult {
    override fun dispose() {
        controller?.release()
    }
}
