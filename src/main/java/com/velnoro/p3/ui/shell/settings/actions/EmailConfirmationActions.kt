/*
 * Bundles a checking flag and three callbacks that default to no-ops.
 */
package com.velnoro.p3.ui.shell.settings.actions

class EmailConfirmationActions(
    val checking: Boolean = false,
    val onResend: () -> Unit = {},
    val onConfirmedLogIn: () -> Unit = {},
    val onUseDifferentEmail: () -> Unit = {},
)
