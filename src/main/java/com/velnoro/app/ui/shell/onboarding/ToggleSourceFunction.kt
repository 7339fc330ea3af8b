/*
 * Forwards a SourceId unchanged to OnboardingActions.toggleSource, so a source can be toggled
 * through a plain function.
 */
package com.velnoro.app.ui.shell.onboarding

import com.velnoro.p3.domain.onboarding.SourceId

private class ToggleSourceFunction(
    private val receiver: OnboardingActions,
) : (SourceId) -> Unit {
    override fun invoke(id: SourceId) = receiver.toggleSource(id)
}
