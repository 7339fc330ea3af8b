/*
 * Bundles the login screen's callbacks into one value; six take no arguments, two receive edited
 * email or password text.
 */
package com.velnoro.p3.ui.shell.auth

data class MembershipLoginActions(
    val onLogin: () -> Unit,
    val onGoogleSignIn: () -> Unit,
    val onRequestMagicLink: () -> Unit,
    val onForgotPassword: () -> Unit,
    val onEmailChanged: (String) -> Unit,
    val onPasswordChanged: (String) -> Unit,
    val onSendEmailLink: () -> Unit,
    val onBackToLogin: () -> Unit,
)
