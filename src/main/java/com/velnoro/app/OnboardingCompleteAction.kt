/*
 * Calls the onboarding controller only when the precondition reports met, and rechecks it on every
 * run. Otherwise the call does nothing.
 */
package com.velnoro.app

import com.velnoro.p3.domain.precondition.Precondition
import com.velnoro.p3.domain.onboarding.OnboardingController
import kotlinx.coroutines.CoroutineScope

class OnboardingCompleteAction(
    private val domain: Precondition,
    private val controller: OnboardingController,
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        if (domain.isMet()) {
            controller.onPreconditionMet()
        }
    }
}
