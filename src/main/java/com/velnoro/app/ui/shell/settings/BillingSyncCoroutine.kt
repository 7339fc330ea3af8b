/*
 * Suspend block that calls sync on the billing events and returns when sync returns; the scope is
 * unused.
 */
package com.velnoro.app.ui.shell.settings

import com.velnoro.tangle.platform.billing.BillingEvents
import kotlinx.coroutines.CoroutineScope

internal class BillingSyncCoroutine(
    private val events: BillingEvents,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        events.sync()
    }
}
