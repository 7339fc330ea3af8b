/*
 * Exposes the entrance animation's per-row alpha as an Int-to-Float function, so each source row
 * reads its own value by its index.
 */
package com.velnoro.p3.ui.shell.onboarding

import com.velnoro.app.ui.shell.onboarding.OnboardingEntranceAnimation

class SourceRowAlphaProvider(
    private val animation: OnboardingEntranceAnimation
) : (Int) -> Float {
    override fun invoke(index: Int): Float {
        return animation.sourceRowAlpha(index)
    }
}
