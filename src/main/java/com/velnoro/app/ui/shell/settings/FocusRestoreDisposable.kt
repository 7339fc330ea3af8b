package com.velnoro.app.ui.shell.settings

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.focus.FocusRequester

/**
 * A Compose disposal result that requests focus on the given FocusRequester when the effect is
 * disposed; with a null requester it does nothing.
 */
class FocusRestoreDisposable(
    private val requester: FocusRequester?,
) : DisposableEffectResult {
    override fun dispose() {
        requester?.requestFocus()
    }
}
