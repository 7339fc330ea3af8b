package com.velnoro.p3.ui.shell.settings.actions

/**
 * The subscription page's callbacks as its compact form takes them: the page's buttons, the
 * confirm panel's, and [navigator] for the email-confirmation steps.
 */
class SubscriptionPageActions(
    val onSignIn: () -> Unit,
    val onOpenOffer: () -> Unit,
    val onDispatch: () -> Unit,
    val onConfirmCancel: () -> Unit,
    val onConfirmCancelCancel: () -> Unit,
    val onManageSubscription: () -> Unit,
    val onRestore: () -> Unit,
    val navigator: EmailConfirmationActions,
    val onSignOut: () -> Unit,
)
