/*
 * Resets the membership view model when the Compose DisposableEffect that returned this object is
 * disposed; a null view model makes dispose do nothing.
 */
package com.velnoro.p3.ui.shell.onboarding

import androidx.compose.runtime.DisposableEffectResult
import com.velnoro.payments.ui.shell.membership.MembershipViewModel

class MembershipResetDisposable(
    private val viewModel: MembershipViewModel?
) : DisposableEffectResult {
    override fun dispose() {
        viewModel?.reset()
    }
}
