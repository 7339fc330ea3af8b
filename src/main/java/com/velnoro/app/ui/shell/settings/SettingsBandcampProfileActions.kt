/*
 * Groups callbacks to connect from one input, disconnect and report edits.
 */
package com.velnoro.app.ui.shell.settings

data class SettingsBandcampProfileActions(
    val onConnect: (input: String) -> Unit,
    val onDisconnect: () -> Unit,
    val onInputChange: () -> Unit,
)
