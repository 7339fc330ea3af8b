package com.velnoro.app.ui.shell.settings

import androidx.compose.runtime.Composable

/** Composable-lambda singletons extracted from [SettingsDialog]. */
object SettingsDialogSingletons {
    /**
     * Intentionally empty content; one shared instance renders nothing wherever a slot needs
     * filling.
     */
    val content: @Composable () -> Unit = {}
}
