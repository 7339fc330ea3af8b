/*
 * A suspending function taking a CoroutineScope that does not use it and asks the captured
 * BillingEvents to refresh.
 */
package com.velnoro.app.ui.shell.settings

import com.velnoro.tangle.platform.billing.BillingEvents
import kotlinx.coroutines.CoroutineScope

internal class BillingQueryCoroutine(
    private val billingEvents: BillingEvents,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        billingEvents.refresh()
    }
}
