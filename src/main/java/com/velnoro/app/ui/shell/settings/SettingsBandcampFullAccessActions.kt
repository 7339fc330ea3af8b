/*
 * Groups callbacks to connect with username and password, disconnect, report input edits and
 * toggle a collection.
 */
package com.velnoro.app.ui.shell.settings

data class SettingsBandcampFullAccessActions(
    val onConnect: (username: String, password: String) -> Unit,
    val onDisconnect: () -> Unit,
    val onInputChange: () -> Unit,
    val onSubsonicCollectionChange: (Boolean) -> Unit,
)
