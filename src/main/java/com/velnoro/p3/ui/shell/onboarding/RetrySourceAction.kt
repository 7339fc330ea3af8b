/*
 * Adapts retrying one source to a function of its SourceId, which is forwarded unchanged to the
 * onboarding actions.
 */
package com.velnoro.p3.ui.shell.onboarding

import com.velnoro.app.ui.shell.onboarding.OnboardingActions
import com.velnoro.p3.domain.onboarding.SourceId

class RetrySourceAction(
    private val actions: OnboardingActions
) : (SourceId) -> Unit {
    override fun invoke(id: SourceId) {
        actions.retrySource(id)
    }
}
