/*
 * Three exclusive account states; CheckingLibrary and SignedIn both carry a display name, and only
 * SignedIn adds email and avatar, both defaulting to null.
 */
package com.velnoro.app.ui.shell.onboarding

/**
 * Account state shown on the onboarding screen.
 */
sealed interface AccountState {
    data object SignedOut : AccountState

    data class CheckingLibrary(val displayName: String) : AccountState

    data class SignedIn(
        val displayName: String,
        val email: String? = null,
        val avatarUrl: String? = null,
    ) : AccountState
}
