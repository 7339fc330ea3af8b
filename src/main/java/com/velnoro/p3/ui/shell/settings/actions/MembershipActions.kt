package com.velnoro.p3.ui.shell.settings.actions

/**
 * Account actions. [onChangeUsername] is null when changing the username is not
 * available.
 */
class MembershipActions(
    val onLogIn: () -> Unit,
    val onLogOut: () -> Unit,
    val onResendConfirmation: () -> Unit,
    val onViewPerks: () -> Unit,
    val onChangeUsername: (() -> Unit)?,
)
