package com.velnoro.p3.ui.shell.onboarding

import androidx.compose.runtime.DisposableEffectResult

/**
 * Releases the voucher view model when the effect leaves composition; null does nothing.
 */
class VoucherViewModelDisposable(
    private val viewModel: OnboardingVoucherViewModel?
) : DisposableEffectResult {
    override fun dispose() {
        viewModel?.dispose()
    }
}
