/*
 * A suspending function of a CoroutineScope that leaves its scope argument unused and calls
 * refresh on the captured BillingEvents.
 */
package com.velnoro.app.ui.shell.settings

import com.velnoro.tangle.platform.billing.BillingEvents
import kotlinx.coroutines.CoroutineScope

internal class BillingPurchaseCoroutine2(
    private val billingEvents: BillingEvents,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        billingEvents.refresh()
    }
}
