/*
 * Builds the account footer's title and subtitle from sign-in state: signed out shows "Log in"
 * with no subtitle, and the title falls back from name to email to "Account".
 */
package com.velnoro.app.ui.shell.sidebar

data class AccountFooterUi(
    val isSignedIn: Boolean,
    val name: String? = null,
    val email: String? = null,
    val avatarUrl: String? = null,
    val membershipInactive: Boolean = false,
    val showContributionButton: Boolean = false,
) {
    val displayName: String
        get() = when {
            !isSignedIn -> "Log in"
            name?.isNotBlank() == true -> name
            email?.isNotBlank() == true -> email
            else -> "Account"
        }

    val subtitle: String?
        get() = when {
            !isSignedIn -> null
            membershipInactive -> "Membership inactive"
            // Email appears here only under a non-blank name, so it never repeats the title; an
            // inactive membership message takes precedence.
            name?.isNotBlank() == true -> email?.takeIf { it.isNotBlank() }
            else -> null
        }
}
