/*
 * Groups the callbacks the paid onboarding steps call for sign-up, sign-in, form field edits,
 * paying with a chosen SupporterChoice and checkout recovery.
 */
package com.velnoro.app.ui.shell.onboarding

import com.velnoro.payments.ui.shell.membership.SupporterChoice

internal data class OnboardingPaidActions(
    val beginSignUp: () -> Unit,
    val register: () -> Unit,
    val google: () -> Unit,
    val email: (String) -> Unit,
    val password: (String) -> Unit,
    val confirmPassword: (String) -> Unit,
    val confirmFocus: (Boolean) -> Unit,
    val resend: () -> Unit,
    val signIn: () -> Unit,
    val pay: (SupporterChoice) -> Unit,
    val reopenCheckout: () -> Unit,
    val stopWaiting: () -> Unit,
    val continueToImports: () -> Unit,
)
