/*
 * A suspending function of a CoroutineScope that ignores its scope argument and calls restore on
 * the captured BillingEvents.
 */
package com.velnoro.app.ui.shell.settings

import com.velnoro.tangle.platform.billing.BillingEvents
import kotlinx.coroutines.CoroutineScope

internal class BillingRestoreCoroutine2(
    private val billingEvents: BillingEvents,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        billingEvents.restore()
    }
}
