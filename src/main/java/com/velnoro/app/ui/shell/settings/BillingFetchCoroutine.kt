/*
 * Suspend block for coroutine launchers that calls fetch on the billing events; the supplied scope
 * goes unused.
 */
package com.velnoro.app.ui.shell.settings

import com.velnoro.tangle.platform.billing.BillingEvents
import kotlinx.coroutines.CoroutineScope

internal class BillingFetchCoroutine(
    private val events: BillingEvents,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        events.fetch()
    }
}
