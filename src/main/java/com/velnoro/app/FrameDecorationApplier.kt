package com.velnoro.app

import androidx.compose.ui.awt.ComposeWindow
import kotlinx.coroutines.CoroutineScope

internal class FrameDecorationApplier(private val window: ComposeWindow) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Passes the window on unchanged; all work happens in applyFrameDecoration.
        applyFrameDecoration(window)
    }
}
