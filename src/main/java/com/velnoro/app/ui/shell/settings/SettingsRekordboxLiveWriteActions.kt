package com.velnoro.app.ui.shell.settings

/** Groups the live-write callbacks. */
data class SettingsRekordboxLiveWriteActions(
    val onRunChecks: () -> Unit,
    val onToggle: (Boolean) -> Unit,
    val onStartWriteTest: () -> Unit,
    val onFinishWriteTest: (Boolean) -> Unit,
)
