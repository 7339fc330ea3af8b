/*
 * Suspend block with no scope parameter that calls restore on the billing events, unlike the
 * scope-taking BillingRestoreCoroutine.
 */
package com.velnoro.app.ui.shell.settings

import com.velnoro.tangle.platform.billing.BillingEvents

internal class RestorePurchasesCoroutine(
    private val events: BillingEvents,
) : suspend () -> Unit {
    override suspend fun invoke() {
        events.restore()
    }
}
