/*
 * Compose effect cleanup that disposes the onboarding voucher view model; when the view model is
 * null it does nothing.
 */
package com.velnoro.app.ui.shell.settings

import androidx.compose.runtime.DisposableEffectResult
import com.velnoro.app.ui.shell.onboarding.OnboardingVoucherViewModel

class OnboardingDisposable(
    private val viewModel: OnboardingVoucherViewModel?,
) : DisposableEffectResult {
    override fun dispose(): Unit {
        viewModel?.dispose()
    }
}
