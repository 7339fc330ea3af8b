/*
 * Bundles the five callbacks that a source tab invokes for user actions.
 */
package com.velnoro.app.ui.shell.settings

data class SettingsOAuthSourceTabActions(
    val onLogin: () -> Unit,
    val onLogout: () -> Unit,
    val onCancel: () -> Unit,
    val onDeleteData: () -> Unit,
    val onSyncNow: () -> Unit,
)
