/*
 * Groups the five no-argument callbacks of the Funkwhale sign-in into one value.
 */
package com.velnoro.app.ui.screens.sources.musicservers

data class FunkwhaleSignInActions(
    val onCancel: () -> Unit,
    val onOpenAgain: () -> Unit,
    val onTryAgain: () -> Unit,
    val onContinueWithoutUploads: () -> Unit,
    val onDismiss: () -> Unit,
)
