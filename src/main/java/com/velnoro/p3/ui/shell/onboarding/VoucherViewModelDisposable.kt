/*
 * Disposes the voucher view model when the Compose DisposableEffect that returned this object is
 * disposed; with no view model supplied, dispose does nothing.
 */
package com.velnoro.p3.ui.shell.onboarding

import androidx.compose.runtime.DisposableEffectResult
import com.velnoro.app.ui.shell.onboarding.OnboardingVoucherViewModel

class VoucherViewModelDisposable(
    private val viewModel: OnboardingVoucherViewModel?
) : DisposableEffectResult {
    override fun dispose() {
        viewModel?.dispose()
    }
}
