/*
 * On dispose, empties the slot only when it still holds this effect's callback.
 */
package com.velnoro.p3.ui.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import com.velnoro.mobile.ui.shell.host.ContentSlot

private class ClearCallbackEffect(
    private val slot: ContentSlot?,
    private val callback: @Composable () -> Unit
) : DisposableEffectResult {
    override fun dispose() {
        // The identity check leaves the content alone if a different callback replaced it in the
        // meantime.
        if (slot?.content === callback) slot?.content = null
    }
}
