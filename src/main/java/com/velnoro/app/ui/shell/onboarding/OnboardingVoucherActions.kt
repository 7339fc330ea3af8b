/*
 * Bundles the callbacks that the onboarding membership-code surface invokes, from editing and
 * checking a code through registration fields and activation retry to leaving or continuing into
 * imports.
 */
package com.velnoro.app.ui.shell.onboarding

data class OnboardingVoucherActions(
    val updateCode: (String) -> Unit,
    val checkCode: () -> Unit,
    val register: () -> Unit,
    val google: () -> Unit,
    val email: (String) -> Unit,
    val password: (String) -> Unit,
    val confirmPassword: (String) -> Unit,
    val confirmFocus: (Boolean) -> Unit,
    val resend: () -> Unit,
    val signIn: () -> Unit,
    val retryActivation: () -> Unit,
    val cancel: () -> Unit,
    val continueToImports: () -> Unit,
    val backToCodeEntry: () -> Unit,
    val leaveCodeEntry: () -> Unit,
)
