/*
 * Suspend block that takes a scope, which it ignores, and calls restore on the billing events.
 */
package com.velnoro.app.ui.shell.settings

import com.velnoro.tangle.platform.billing.BillingEvents
import kotlinx.coroutines.CoroutineScope

internal class BillingRestoreCoroutine(
    private val events: BillingEvents,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        events.restore()
    }
}
