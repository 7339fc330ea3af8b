/*
 * A suspending function of a CoroutineScope that ignores its scope argument and calls cancel on
 * the captured BillingEvents.
 */
package com.velnoro.app.ui.shell.settings

import com.velnoro.tangle.platform.billing.BillingEvents
import kotlinx.coroutines.CoroutineScope

internal class BillingCancelCoroutine(
    private val billingEvents: BillingEvents,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        billingEvents.cancel()
    }
}
