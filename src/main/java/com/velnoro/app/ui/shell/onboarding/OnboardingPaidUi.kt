/*
 * Combines the registration dialog state, a possibly null account email, the payment state and the
 * action callbacks for paid onboarding.
 */
package com.velnoro.app.ui.shell.onboarding

import com.velnoro.app.ui.auth.RegistrationDialogState
import com.velnoro.payments.ui.shell.membership.MembershipState

internal data class OnboardingPaidUi(
    val registration: RegistrationDialogState,
    val accountEmail: String?,
    val payment: MembershipState,
    val actions: OnboardingPaidActions,
)
