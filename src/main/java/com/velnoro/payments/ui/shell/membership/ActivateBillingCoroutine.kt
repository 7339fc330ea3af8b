/*
 * Marks the billing event source as busy when invoked, as a suspending callable that takes a
 * coroutine scope.
 */
package com.velnoro.payments.ui.shell.membership

import com.velnoro.tangle.platform.billing.BillingEventSource

import kotlinx.coroutines.CoroutineScope

private class ActivateBillingCoroutine(private val billingEvents: BillingEventSource) {
    suspend operator fun invoke(scope: CoroutineScope) {
        billingEvents.setBusy(true)
    }
}
