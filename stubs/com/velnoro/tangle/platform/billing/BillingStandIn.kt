/*
 * Stand-in for billing (checkout and the supporter offer on the billing server, the Mac App
 * Store), which is not rebuilt here. It answers unpaid: the account has no subscription, there is
 * no offer, no checkout opens, and nothing can be bought or restored. Only a test's own call sets
 * [subscription], [catalog] or [checkoutUrl] otherwise.
 */
package com.velnoro.tangle.platform.billing

import com.velnoro.p3.api.billing.BillingApiException
import com.velnoro.p3.api.billing.BillingSubscriptionResponse
import com.velnoro.p3.api.billing.ContributionRequest
import com.velnoro.p3.api.billing.SubscriptionStatus

class BillingStandIn : BillingService, BillingGateway, BillingEvents {
    @Volatile
    var subscription = UNPAID

    @Volatile
    var catalog: BillingCatalog? = null

    @Volatile
    var checkoutUrl: String? = null

    override fun purchase(productRef: String, accountToken: String?, callback: BillingCallback) =
        callback.onResult(UNAVAILABLE, MESSAGE)

    override fun restore(callback: BillingCallback) = callback.onResult(UNAVAILABLE, MESSAGE)

    override fun openManage() = Unit

    override suspend fun fetchCatalog(): BillingCatalog = catalog ?: throw BillingApiException(MESSAGE, "unavailable")

    override suspend fun fetchSubscription(force: Boolean): BillingSubscriptionResponse = subscription

    /** The demo account never pays. */
    override suspend fun demoSubscription(): BillingSubscriptionResponse = UNPAID

    override suspend fun createCheckout(request: ContributionRequest, demo: Boolean): BillingEvent =
        checkoutUrl?.takeIf { !demo }?.let { BillingEvent.Redirect(it) } ?: BillingEvent.Failure(MESSAGE)

    companion object {
        private const val UNAVAILABLE = 2
        private const val MESSAGE = "Billing isn't available in this build."
        private val UNPAID = BillingSubscriptionResponse(SubscriptionStatus.NONE)

        /** The one the program uses until a store's billing is installed. */
        val instance = BillingStandIn()
    }
}
