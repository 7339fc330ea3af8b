/*
 * Holds the source name, account noun and confirm callback for removal.
 */
package com.velnoro.app.ui.shell.settings

data class SettingsSourceRemoveImportedDataRequest(
    val sourceName: String,
    val accountNoun: String = "account",
    val onConfirm: () -> Unit,
)
