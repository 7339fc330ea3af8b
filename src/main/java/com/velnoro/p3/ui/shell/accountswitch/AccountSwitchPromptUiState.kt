/*
 * Carries the previous and new account labels, plus whether a chosen option is still being
 * applied.
 */
package com.velnoro.p3.ui.shell.accountswitch

data class AccountSwitchPromptUiState(
    val previousAccount: String,
    val newAccount: String,
    val applying: Boolean,
)
