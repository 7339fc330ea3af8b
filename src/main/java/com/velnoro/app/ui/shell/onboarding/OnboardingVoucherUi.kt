package com.velnoro.app.ui.shell.onboarding

import com.velnoro.app.ui.auth.RegistrationDialogState
import com.velnoro.payments.ui.shell.membership.SupporterCodeEntryState

/**
 * State of the onboarding membership-code surface: code entry,
 * register/sign-in and activation, then continuing into the source import flow.
 */
data class OnboardingVoucherUi(
    val step: OnboardingVoucherStep,
    val code: SupporterCodeEntryState,
    val registration: RegistrationDialogState,
    val actions: OnboardingVoucherActions,
    val activationError: String?,
    val demoEnabled: Boolean,
)
