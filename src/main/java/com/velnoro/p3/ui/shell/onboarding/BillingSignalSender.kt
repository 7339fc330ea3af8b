/*
 * Forces a billing refresh from a suspending call, and does nothing at all when no billing source
 * was supplied.
 */
package com.velnoro.p3.ui.shell.onboarding

import com.velnoro.tangle.platform.billing.BillingEventSource
import kotlinx.coroutines.CoroutineScope

class BillingSignalSender(
    private val billing: BillingEventSource?
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        billing?.refresh(force = true)
    }
}
