/*
 * Compose effect cleanup that runs applyFilterUpdate on the tracks screen view model.
 */
package com.velnoro.app.ui.shell.library

import androidx.compose.runtime.DisposableEffectResult
import com.velnoro.app.ui.screens.tracks.TracksScreenViewModel

class ScreenDisposable(
        private val viewModel: TracksScreenViewModel,
    ) : DisposableEffectResult {

        override fun dispose() {
            viewModel.applyFilterUpdate()
        }
    }
