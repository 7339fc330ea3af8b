package com.velnoro.app.ui.shell.settings

import com.velnoro.tangle.platform.billing.BillingEventSource
import kotlinx.coroutines.CoroutineScope

/**
 * Suspend lambda that loads the supporter offer again; the scope is ignored.
 */
internal class BillingRefreshCoroutine(
    private val events: BillingEventSource,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        events.refresh(force = true)
    }
}
