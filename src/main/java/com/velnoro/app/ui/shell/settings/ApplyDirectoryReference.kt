/*
 * Wraps applyNewDirectory as a one-argument function object: each call passes the given path along
 * with the captured scope, controller, message state and visibility state.
 */
package com.velnoro.app.ui.shell.settings

import androidx.compose.runtime.MutableState
import com.velnoro.dedupe.ui.screens.settings.SettingsScreenController
import kotlinx.coroutines.CoroutineScope

internal class ApplyDirectoryReference(
    private val scope: CoroutineScope,
    private val viewModel: SettingsScreenController,
    private val messageState: MutableState<String>,
    private val visibleState: MutableState<Boolean>,
) : (String) -> Unit {
    override fun invoke(path: String) {
        applyNewDirectory(scope, viewModel, messageState, visibleState, path)
    }
}
