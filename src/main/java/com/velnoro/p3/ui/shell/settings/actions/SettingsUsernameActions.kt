/*
 * Groups the callbacks the username settings screen invokes, plus an EmailConfirmationActions
 * navigator, all supplied by the caller.
 */
package com.velnoro.p3.ui.shell.settings.actions

class SettingsUsernameActions(
    val onBack: () -> Unit,
    val onEditUsername: () -> Unit,
    val onCopyLink: () -> Unit,
    val onDeleteAccount: () -> Unit,
    val onSignOut: () -> Unit,
    val onPrivacy: () -> Unit,
    val onHelp: () -> Unit,
    val navigator: EmailConfirmationActions,
    val onDismiss: () -> Unit,
)
